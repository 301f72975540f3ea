package com.evrelor.extrafm.root

import android.os.Handler
import android.os.Looper

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParseException
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ServerStatusDto

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

class ServerStatusWebSocketClient : WebSocketListener() {

	private val mOkHttpClient : OkHttpClient
	private val mRequest : Request
	private var mWebSocket: WebSocket? = null
	private var mCallback : WeakReference<ServerStatusCallback>? = null
	private val mHandler : Handler = Handler(Looper.getMainLooper())
	private var mIsSocketOpened = false

	init {
		// A read timeout of zero turns it off, so an idle status socket is never dropped for
		// silence.
		mOkHttpClient = OkHttpClient.Builder()
			.readTimeout(0,  TimeUnit.MILLISECONDS)
			.build()

		mRequest = Request.Builder()
			.url(ApiService.server?.plus("/status") ?: "wss://status.example:1336")
			.build()
	}

	fun openSocket() {
		// The flag is set before connecting, so repeated calls open no second socket.
		if(!mIsSocketOpened) {
			mIsSocketOpened = true
			// Kept at once, so a close before the connection opens still reaches it.
			mWebSocket = mOkHttpClient.newWebSocket(mRequest, this)
		}
	}

	fun closeSocket() {
		if(mIsSocketOpened) {
			// Code 1000 is a normal closure; before onOpen the close is sent as soon as the
			// socket opens.
			mWebSocket?.close(ApiService.SOCKET_CLOSE_NORMAL, ApiService.SOCKET_CLOSE_REASON)
			mIsSocketOpened = false
		}
	}

	fun setCallback(callback: WeakReference<ServerStatusCallback>) {
		mCallback = callback
	}

	fun removeCallback() {
		// Cancels pending reconnect attempts along with the callback.
		mHandler.removeCallbacksAndMessages(null)
		mCallback?.clear()
		mCallback = null
	}

	override fun onOpen(webSocket: WebSocket, response: Response) {
		mWebSocket = webSocket
	}

	override fun onMessage(webSocket: WebSocket, text: String?) {
		// The weak reference lets the listener be collected; messages that arrive after that are
		// dropped.
		val callback = mCallback?.get()
		callback?.let {
			try {
				// A null message is parsed as an empty string; parse failures are recorded and not
				// passed on.
				val serverMessageDto = ApiService.gson.fromJson(text.orEmpty(), ServerStatusDto::class.java)
				// Handed to the main thread, where the callback updates views.
				mHandler.post { it.onServerNotification(serverMessageDto) }
			}catch (exc: JsonParseException) {
				FirebaseCrashlytics.getInstance().recordException(exc)
			}
		}
	}

	override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
		//No use
	}

	override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
		// A socket closed while the next one opened must not drop that one.
		if (mWebSocket === webSocket) mWebSocket = null
	}

	override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
		//No use
	}

	override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
		// Clearing the flag allows the delayed openSocket to connect again.
		mIsSocketOpened = false
		t?.let {
			FirebaseCrashlytics.getInstance().recordException(it)

			if(it.message?.contains("Software caused connection abort", true) == true) {
				webSocket?.close(ApiService.SOCKET_CLOSE_NORMAL, ApiService.SOCKET_CLOSE_REASON)
			}

			/**
			 * Try to recover/reconnect the web socket after some delay.
			 */
			mHandler.postDelayed({
				openSocket()
			}, 10000L)
		}
	}

	interface ServerStatusCallback {
		fun onServerNotification(serverStatus: ServerStatusDto)
	}

}
