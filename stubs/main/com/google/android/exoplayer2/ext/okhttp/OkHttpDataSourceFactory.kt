// Stand-in for ExoPlayer 2's OkHttp extension: the client and user agent the stream is read with.
package com.google.android.exoplayer2.ext.okhttp

import okhttp3.OkHttpClient

/**
 * The listener is dropped here, unlike the library.
 */
class OkHttpDataSourceFactory(val client: OkHttpClient, val userAgent: String, listener: Any?)
