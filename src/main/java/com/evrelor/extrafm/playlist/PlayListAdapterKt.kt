package com.evrelor.extrafm.playlist
