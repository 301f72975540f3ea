package com.evrelor.extrafm.chat

internal const val MAX_NUMBER_OF_MESSAGES_IN_INTERVAL = 5

internal const val MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS = 60
