// Stand-in for ExoPlayer 2's Util: the user agent the stream is requested with.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    /**
     * Leaves out the app version the library reads from context.
     */
    fun getUserAgent(context: Context, applicationName: String): String =
        "$applicationName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2"
}
