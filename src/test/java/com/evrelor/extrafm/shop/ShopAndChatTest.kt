/*
 * Each test hosts ShopFragment or ChatFragment in a bare AppCompatActivity and drives it against
 * the test server. The cases are buying a shop group, refused purchases, sending chat messages,
 * the empty-message and per-minute limits, sticker rows, and a chat left before its socket opens.
 * Results are checked on the RecyclerViews, the toasts, ExtraDataService, and the server's request
 * log and open chat sockets.
 */
package com.evrelor.extrafm.shop

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.chat.ChatFragment
import com.evrelor.extrafm.chat.ChatMessageAdapter
import com.evrelor.extrafm.chat.KeyInterceptorEditText
import com.evrelor.extrafm.services.ExtraDataService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Nothing in the app opens these two screens; here an activity hosts each fragment. */
@RunWith(RobolectricTestRunner::class)
class ShopAndChatTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Adds the fragment to the activity's content view and commits now, so its views exist when
     * the test looks them up.
     */
    private fun host(fragment: Fragment): AppCompatActivity = TestHost.start(Robolectric.buildActivity(AppCompatActivity::class.java)).also {
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        TestHost.idle()
    }

    private fun AppCompatActivity.shopRow(name: String): View {
        val list = findViewById<RecyclerView>(R.id.recyclerViewShopGroup)
        // findViewHolderForAdapterPosition returns null until a row is laid out, so the wait also
        // covers the fourth row and keeps the lookups below non-null.
        TestHost.idleUntil { list.adapter!!.itemCount == 4 && list.findViewHolderForAdapterPosition(3) != null }
        return (0..3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.textViewShopGroupTitle).text == name }
    }

    private fun toast(id: Int) = TestHost.idleUntil {
        ShadowToast.getTextOfLatestToast() == org.robolectric.RuntimeEnvironment.getApplication().getString(id)
    }

    @Test
    fun aListenerBuysAGroupWithEnoughCredits() {
        assertEquals(0, TestHost.logIn())
        val activity = host(ShopFragment())
        activity.shopRow("Happy stickers").performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonConfirmShopItemPurchase).performClick()
        TestHost.idleUntil { activity.shopRow("Happy stickers").findViewById<TextView>(R.id.textViewShopGroupPrice).text == "Owned" }
        TestHost.idleUntil { ExtraDataService.user.creditsCurrent == 70 }
    }

    @Test
    fun shortCreditsAndLoggedOutTapsBuyNothing() {
        val loggedOut = host(ShopFragment())
        loggedOut.shopRow("Sea avatars").performClick()
        toast(R.string.toast_shop_login_to_buy)

        // A new ShopFragment is hosted after logging in, so the second tap is made as a logged-in
        // listener.
        assertEquals(0, TestHost.logIn())
        val activity = host(ShopFragment())
        activity.shopRow("Concert ticket").performClick()
        toast(R.string.toast_not_enough_minerals)
    }

    private fun AppCompatActivity.send(text: String) {
        findViewById<KeyInterceptorEditText>(R.id.editTextInput).setText(text)
        findViewById<ImageButton>(R.id.buttonNewMessageSend).performClick()
    }

    private fun AppCompatActivity.connectedChat(): RecyclerView {
        val connecting = findViewById<View>(R.id.layoutChatConnecting)
        TestHost.idleUntil { connecting.visibility == View.GONE }
        return findViewById(R.id.recyclerViewChat)
    }

    @Test
    fun aSentMessageArrivesInTheList() {
        assertEquals(0, TestHost.logIn())
        val activity = host(ChatFragment())
        val chat = activity.connectedChat()
        TestHost.idleUntil { chat.adapter!!.itemCount == 1 }
        activity.send("Pozdrav svima!")
        TestHost.idleUntil { chat.adapter!!.itemCount == 2 }
        // chatMessages keeps the newest message first.
        assertEquals("Pozdrav svima!", ExtraDataService.chatMessages.first().content)
        assertEquals("maja", ExtraDataService.chatMessages.first().user.nickname)
    }

    @Test
    fun emptyMessagesAndTheSixthWithinAMinuteAreRefused() {
        assertEquals(0, TestHost.logIn())
        val activity = host(ChatFragment())
        val chat = activity.connectedChat()
        activity.send("")
        toast(R.string.toast_cant_send_empty_chat_message)
        (1..5).forEach { activity.send("poruka $it") }
        // The empty message adds nothing, so the one message already listed plus these five makes
        // six.
        TestHost.idleUntil { chat.adapter!!.itemCount == 6 }
        // The sixth send within the minute gets the slow-down toast, and the list stays at six
        // items.
        activity.send("poruka 6")
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Slow down") == true }
        TestHost.idle()
        assertEquals(6, chat.adapter!!.itemCount)
    }

    /**
     * The xhdpi qualifier gives a density of 2, so the 40dp row height is 80 px and the 64 px
     * sticker is scaled up to it.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun aStickerTakesTheRowHeightAndAnUnknownOneShowsItsOwnContent() {
        assertEquals(0, TestHost.logIn())
        // Loads the shop before the chat opens; the sticker message below is looked up in
        // ExtraDataService.stickers.
        host(ShopFragment()).shopRow("Happy stickers")
        val activity = host(ChatFragment())
        val chat = activity.connectedChat()
        TestHost.idleUntil { chat.findViewHolderForAdapterPosition(0) != null }
        val textRow = chat.findViewHolderForAdapterPosition(0) as ChatMessageAdapter.ChatMessageHolder
        (activity.supportFragmentManager.fragments.first() as ChatFragment).notifyStickerClicked(4)
        // A new message is inserted at position 0, so the wait ends when that position holds a
        // different holder than the text row.
        TestHost.idleUntil { chat.adapter!!.itemCount == 2 && chat.findViewHolderForAdapterPosition(0) != textRow }
        val sticker = chat.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewSticker)
        // The 64 px square sticker is shown as high as the row allows: 40dp.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.chat_connecting_layout_height), sticker.layoutParams.width)

        // With the stickers cleared, rebinding the old holder to position 0, which now holds the
        // sticker message with id 4, finds no sticker and shows the content "4" as text.
        ExtraDataService.stickers.clear()
        (chat.adapter as ChatMessageAdapter).onBindViewHolder(textRow, 0)
        assertEquals("4", textRow.itemView.findViewById<TextView>(R.id.textViewContent).text.toString())
    }

    @Test
    fun aChatLeftBeforeItsSocketOpensLeavesNoSocketOpen() {
        // Holding /chat keeps the socket from opening. The fragment is removed once the server has
        // seen the request, and only then is the path released.
        TestHost.server.heldPaths.add("/chat")
        val activity = host(ChatFragment())
        TestHost.idleUntil { "GET /chat" in TestHost.server.requests }
        activity.supportFragmentManager.beginTransaction().remove(activity.supportFragmentManager.fragments.first()).commitNow()
        TestHost.server.heldPaths.clear()
        // Gives the server's own threads real time to finish the released request before the
        // socket check.
        Thread.sleep(500)
        TestHost.idleUntil { TestHost.server.chatSockets.isEmpty() }
    }
}
