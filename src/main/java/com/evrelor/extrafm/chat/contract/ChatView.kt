/*
 * Declares what a chat screen must offer on top of BaseScreen and HardwareButtons: keyboard, input
 * field, notice, scroll and loading-state controls, plus per-index notifications for the chat
 * message list.
 */
package com.evrelor.extrafm.chat.contract

import android.content.res.Resources

import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons

interface ChatView : BaseScreen, HardwareButtons {
    fun getRes(): Resources

    fun showSoftKeyboard()

    fun hideSoftKeyboard()

    /**
     * One of two showMessage overloads; this one takes an Int id instead of ready text.
     */
    fun showMessage(messageId: Int)

    fun showMessage(message: String)

    fun clearChatMessageField()

    fun showNewMessageUi()

    fun showGoToTopButton()

    fun hideGoToTopButton()

    fun smoothScrollToTopOfChat()

    fun hideNewMessageUi()

    fun toggleMessageUi()

    /**
     * Takes the wanted visibility as a Boolean instead of being split into a show/hide pair like
     * the other calls.
     */
    fun toggleNoDataView(show: Boolean)

    fun showChatConnecting()

    fun hideChatConnecting()

    fun showChatMessages()

    fun notifyChatMessageChanged(index: Int)

    fun notifyChatMessageInserted(index: Int)

    fun notifyStickerClicked(stickerId: Int)
}
