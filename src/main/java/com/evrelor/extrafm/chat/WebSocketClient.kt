/*
 * Wraps an OkHttp web socket to the chat server: it opens, closes and sends text, and relays each
 * incoming text frame to a weakly held callback on the main thread. Connection changes are
 * broadcast as intents with a connected or disconnected extra. A guard flag stops repeated opens,
 * and after a failure the socket is reopened ten seconds later unless removeCallback has cleared
 * the pending handler posts first.
 */
package com.evrelor.extrafm.chat

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evrelor.extrafm.extensions.sendIntent
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class WebSocketClient : WebSocketListener() {

    interface ChatServerCallback {
        fun onChatNotification(message: String)
    }

    private var mWebSocket: WebSocket? = null
    private val mRequest: Request

    /**
     * A read timeout of 0 switches the read timeout off, so an idle chat connection is not dropped
     * for lack of traffic.
     */
    private val mOkHttpClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(0,  TimeUnit.MILLISECONDS)
            .build()

    /**
     * Set as soon as a connect starts, not in onOpen, so extra openSocket calls while connecting
     * do nothing; only closeSocket and onFailure clear it.
     */
    private var mIsSocketOpened = false

    private var mCallback: WeakReference<ChatServerCallback>? = null

    private val mHandler = Handler(Looper.getMainLooper())

    init {
        // Uses ApiService.server with /chat appended when it is set, and otherwise falls back to
        // the chat host and port constants.
        mRequest = Request.Builder().url(ApiService.server?.plus("/chat") ?: "${ApiService.CHAT_SERVER_IP}:${ApiService.CHAT_SERVER_PORT}").build()
    }

    fun openSocket() {
        if (!mIsSocketOpened) {
            mIsSocketOpened = true
            // Kept at once, so a close before the connection opens still reaches it.
            mWebSocket = mOkHttpClient.newWebSocket(mRequest, this)
        }
    }

    fun closeSocket() {
        if (mIsSocketOpened) {
            mWebSocket?.close(ApiService.SOCKET_CLOSE_NORMAL, ApiService.SOCKET_CLOSE_REASON)
            mIsSocketOpened = false
        }
    }

    fun send(message: String?) {
        // Frames sent while no socket exists, or after onClosed, are silently dropped, and a null
        // message goes out as an empty string.
        mWebSocket?.send(message.orEmpty())
    }

    fun setCallback(callback: WeakReference<ChatServerCallback>) {
        mCallback = callback
    }

    fun removeCallback() {
        // Clearing the handler drops queued incoming messages and any pending reconnect.
        mHandler.removeCallbacksAndMessages(null)
        mCallback?.clear()
        mCallback = null
    }

    override fun onOpen(webSocket: WebSocket, response: Response?) {
        mWebSocket = webSocket
        val intent = Intent(ExtraDataService.INTENT_FILTER_CHAT_CONNECTION_CHANGED)
        intent.putExtra(ExtraDataService.EXTRA_CHAT_CONNECTION, ExtraDataService.CHAT_CONNECTED)
        ExtraApp.broadcastManager.sendIntent(intent)
    }

    override fun onMessage(webSocket: WebSocket, text: String?) {
        // Handed to the main thread, where the chat list and its views are read.
        mHandler.post { mCallback?.get()?.onChatNotification(text.orEmpty()) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {

    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        mWebSocket = null
    }

    /**
     * Clears the guard flag so openSocket can run again, then schedules a reconnect after 10
     * seconds, but only when a throwable is given. For the connection-abort message, the socket is
     * also closed explicitly first.
     */
    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
        val intent = Intent(ExtraDataService.INTENT_FILTER_CHAT_CONNECTION_CHANGED)
        intent.putExtra(ExtraDataService.EXTRA_CHAT_CONNECTION, ExtraDataService.CHAT_DISCONNECTED)
        ExtraApp.broadcastManager.sendIntent(intent)
        mIsSocketOpened = false
        if (t != null) {
            if (t.message?.contains("Software caused connection abort", true) == true)
                webSocket?.close(ApiService.SOCKET_CLOSE_NORMAL, ApiService.SOCKET_CLOSE_REASON)
            mHandler.postDelayed({
                openSocket()
            }, 10000)
        }

    }
}
