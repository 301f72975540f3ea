package com.evrelor.extrafm.chat

private const val MAX_NUMBER_OF_MESSAGES_IN_INTERVAL = 5

private const val MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS = 60
