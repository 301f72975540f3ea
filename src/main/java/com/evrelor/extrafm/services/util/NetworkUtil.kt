package com.evrelor.extrafm.services.util

import com.evrelor.extrafm.services.network.contract.ApiService

import java.net.InetSocketAddress
import java.net.Socket

import okhttp3.HttpUrl

/**
 * Tells whether the radio's server can be reached; it blocks, so call it off the main thread.
 */
object NetworkUtil {

    private const val TIMEOUT_IN_MILLIS = 1500

    fun isInternetReachable(): Boolean {
        // Uses the overriding server address if one is set, else BASE_URL. Only its host and port
        // are tried.
        val url = HttpUrl.get(ApiService.server ?: ApiService.BASE_URL)
        return try {
            // A plain TCP connect with no HTTP request. Any failure, including the 1.5 s timeout,
            // counts as unreachable.
            Socket().use { it.connect(InetSocketAddress(url.host(), url.port()), TIMEOUT_IN_MILLIS) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
