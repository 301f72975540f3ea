/*
 * Drives the chat screen: it loads the message history over HTTP, then opens a live socket whose
 * incoming messages go to the top of the shared list in ExtraDataService.chatMessages, and the
 * view is told of each change. Text and stickers go out through the same socket as JSON, after a
 * rate check kept in this presenter. Scroll events on the list show or hide a go-to-top button.
 * cleanUp detaches from the socket and drops the view, after which every view call becomes a
 * no-op.
 */
package com.evrelor.extrafm.chat

import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonSyntaxException
import com.evrelor.extrafm.R
import com.evrelor.extrafm.chat.contract.ChatView
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.root.contract.BasePresenter
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ChatMessageDto
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * Together with the next constant, this sets the limit canSendMessage enforces: up to this many
 * sends in a window that starts at the first counted send and lasts
 * MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS.
 */
internal const val MAX_NUMBER_OF_MESSAGES_IN_INTERVAL = 5

internal const val MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS = 60

class ChatPresenter(private var view: ChatView?) : BasePresenter, 
                                                    WebSocketClient.ChatServerCallback, 
                                                    RecyclerView.OnScrollListener() {

    /**
     * Remembers what the view was last told, so onScrolled calls show or hide only when the state
     * flips and not on every scroll event.
     */
    private var mIsGoToTopButtonVisible = false

    /**
     * Rate-limit state for canSendMessage: the attempts counted since the window started, the
     * seconds left before sending is allowed again (set only on refusal, for the toast), and the
     * window start in epoch seconds.
     */
    private var messageCount = 0
    private var nextMessageAvailableInSeconds: Int = 0
    private var firstMessageTime: Int = 0

    private val mChatClient = WebSocketClient()

    init {
        // Passed weakly, so the socket client does not keep this presenter alive, and messages
        // that arrive after it is gone are dropped.
        mChatClient.setCallback(WeakReference(this))
    }

    fun loadMessages() {
        ApiService.apiService.getChatFeed().enqueue(object : Callback<ArrayList<ChatMessageDto>> {
            override fun onResponse(call: Call<ArrayList<ChatMessageDto>>?, response: Response<ArrayList<ChatMessageDto>>?) {
                if (response?.isSuccessful == true) {
                    ExtraDataService.chatMessages.clear()
                    val messages = response.body()!!
                    if (messages.isNotEmpty()) {
                        // Reversed so the history reads in the same order as live messages, which
                        // onChatNotification inserts at index 0.
                        messages.reverse()
                        ExtraDataService.chatMessages.addAll(messages)
                        view?.showChatMessages()
                        view?.toggleNoDataView(false)
                    } else {
                        view?.toggleNoDataView(true)
                    }
                    // The socket is opened on success, on an error response and on failure alike,
                    // so live chat starts even when the history does not load.
                    attemptToStartChat()
                } else {
                    attemptToStartChat()
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("load chat request not successful, resp:" + response?.raw()))
                    view?.toggleNoDataView(true)
                }
            }

            override fun onFailure(call: Call<ArrayList<ChatMessageDto>>?, t: Throwable?) {
                attemptToStartChat()
                if (t != null) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
                // On a network failure the earlier list is kept, so the empty state is shown only
                // if nothing was loaded before.
                if (ExtraDataService.chatMessages.isEmpty()) {
                    view?.toggleNoDataView(true)
                } else {
                    view?.toggleNoDataView(false)
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun sendMessage(message: String) {
        if (TextUtils.isEmpty(message)) {
            view?.showMessage(R.string.toast_cant_send_empty_chat_message)
        } else {
            // Empty text is rejected before the rate check, so it never counts against the limit.
            if (canSendMessage()) {
                val wrapper = JSONObject()
                wrapper.put("token", ExtraDataService.user.authKey)
                wrapper.put("type_id", Constants.TYPE_TEXT)
                wrapper.put("content", message)
                // Nothing is added to the list here; a sent message shows up only when
                // onChatNotification receives it, and that method also clears the input field.
                mChatClient.send(wrapper.toString())
            } else {
                view?.let {
                    val msg = it.getRes().getString(R.string.toast_stop_chat_spam, nextMessageAvailableInSeconds)
                    it.showMessage(msg)
                }
            }
        }
    }

    fun sendSticker(stickerId: Int) {
        if (canSendMessage()) {
            val wrapper = JSONObject()
            wrapper.put("token", ExtraDataService.user.authKey)
            wrapper.put("type_id", Constants.TYPE_STICKER)
            // The sticker id goes in the same content field as text, as a string; only type_id
            // tells the two kinds apart.
            wrapper.put("content", stickerId.toString())
            mChatClient.send(wrapper.toString())
        } else {
            view?.let {
                val msg = it.getRes().getString(R.string.toast_stop_chat_spam, nextMessageAvailableInSeconds)
                it.showMessage(msg)
            }
        }
    }

    /**
     * Counts this attempt and decides whether it may go out. Example: a first send at t=1000
     * starts the window with count 1, and sends 2 to 5 pass. A sixth at t=1030 makes the count 6,
     * and the window has not expired (1060 < 1030 is false), so it is refused with 30 seconds
     * left. At t=1061 the window has expired, so the send passes and the count resets to 0, and
     * the next send opens a new window. Refused attempts still raise the count.
     */
    private fun canSendMessage(): Boolean {
        var retVal = false

        val time = (System.currentTimeMillis() / 1000).toInt()

        // set first message time
        if (messageCount == 0) {
            firstMessageTime = time
        }

        // increment message count
        messageCount++
        // check if message count is within allowed range
        val isWithinAllowedMsgCount = messageCount <= MAX_NUMBER_OF_MESSAGES_IN_INTERVAL
        // check if expired
        val isExpired = firstMessageTime + MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS < time

        if (isWithinAllowedMsgCount) { // user hasn't used up all alotted messages
            retVal = true
            // reset msg count if expired
            if (isExpired) {
                messageCount = 0
            }
        } else if (isExpired) { // previous limit reached, check if interval expired
            retVal = true
            // reset message count
            messageCount = 0
        } else { // user has used up all alotted messages and is still within allowed time window
            nextMessageAvailableInSeconds = firstMessageTime + MESSAGE_SPAM_COOL_OFF_INTERVAL_IN_SECONDS - time
        }

        return retVal
    }

    private fun attemptToStartChat() {
        mChatClient.openSocket()
    }

    /**
     * The callback is removed first, which also clears pending main-thread posts, including a
     * scheduled reconnect, so nothing reaches this presenter once the view is dropped.
     */
    override fun cleanUp() {
        mChatClient.removeCallback()
        mChatClient.closeSocket()
        view = null
    }

    /**
     * Runs on the main thread through the socket client's handler. It parses one pushed message
     * and puts it at the top; if the message came from the logged-in user, it also clears the
     * input and scrolls up.
     */
    override fun onChatNotification(message: String) {
        try {
            val chatMessage = ApiService.gson.fromJson(message, ChatMessageDto::class.java)
            ExtraDataService.chatMessages.add(0, chatMessage)
            view?.notifyChatMessageInserted(0)
            view?.toggleNoDataView(false)
            // if the message is from logged in user, clear text field
            if (chatMessage.user_id == ExtraApp.sharedPrefs.loggedInUserId.toInt()) {
                view?.clearChatMessageField()
                view?.smoothScrollToTopOfChat()
            }
            // find all messages from user and change the avatar
            ExtraDataService.chatMessages
                .filter {
                    it.user_id == chatMessage.user_id && it.user.avatar.id != chatMessage.user.avatar.id
                }
                .forEach {
                    val chatDto = it.copy(user = it.user.copy(avatar = chatMessage.user.avatar))
                    val position = ExtraDataService.chatMessages.indexOf(it)
                    ExtraDataService.chatMessages[position] = chatDto
                    view?.notifyChatMessageChanged(position)
                }

        } catch (ex: JsonSyntaxException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Position 0 holds the newest message. Leaving it shows the button and returning to it hides
     * the button. The cast assumes the list uses a LinearLayoutManager.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        if (firstVisibleItem != 0 && !mIsGoToTopButtonVisible) {
            mIsGoToTopButtonVisible = true
            view?.showGoToTopButton()
        } else if (firstVisibleItem == 0 && mIsGoToTopButtonVisible) {
            mIsGoToTopButtonVisible = false
            view?.hideGoToTopButton()
        }
    }
}
