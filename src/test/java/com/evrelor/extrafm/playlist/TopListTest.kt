/*
 * Robolectric tests of the top list page and the song purchase flow, run against the shared test
 * server kept in server. A row tap opens SongPurchaseActivity. order fills and submits the form so
 * the payment page loads in a WebView. pay fetches that page's redirect with OkHttp and hands it
 * to the WebView's client, as a browser would. The server's flags (failing paths, held paths, paid
 * purchases, playlist state) steer each case, and TestHost.idleUntil polls the main looper until
 * the screen reflects them.
 */
package com.evrelor.extrafm.playlist

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.standin.RadioServerStandIn

import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopListTest {

    private lateinit var server: RadioServerStandIn

    @Before
    fun setUp() {
        // freshProcess resets the shared state and returns the one server that every test uses. It
        // is kept here for its flags and request logs.
        server = TestHost.freshProcess()
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Waits until all five songs are in the adapter and the last row is laid out, so the row
     * lookups that follow do not get null.
     */
    private fun ScreenActivity.topList(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerViewTopList).also { list ->
        TestHost.idleUntil { list.adapter!!.itemCount == 5 && list.findViewHolderForAdapterPosition(4) != null }
    }

    /**
     * Throws if the row is not laid out; callers reach it only after topList has waited.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun RecyclerView.text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    /** Taps a row and opens the purchase screen the launcher asked for. */
    private fun purchase(activity: ScreenActivity, position: Int): SongPurchaseActivity {
        activity.topList().row(position).performClick()
        TestHost.idle()
        // Robolectric records the intent the row asked for without starting anything, so the test
        // builds the purchase activity from that intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SongPurchaseActivity::class.java.name, intent.component!!.className)
        return TestHost.start(Robolectric.buildActivity(SongPurchaseActivity::class.java, intent))
    }

    /** Fills the form, accepts the terms and orders: the payment form opens in the WebView. */
    private fun order(purchase: SongPurchaseActivity): WebView {
        val from = purchase.findViewById<EditText>(R.id.inputSongRequestFrom)
        // The from field is filled after start with the logged-in user's nickname. Ordering before
        // that would trip the empty-field check.
        TestHost.idleUntil { from.text.isNotEmpty() }
        purchase.findViewById<EditText>(R.id.inputSongRequestTo).setText("Ana")
        purchase.findViewById<CheckBox>(R.id.termsCheckbox).isChecked = true
        purchase.findViewById<Button>(R.id.buttonOpenPaymentDialog).performClick()
        val webView = purchase.findViewById<WebView>(R.id.paymentWebView)
        // The WebView becomes visible only after the order request returns, and the test waits for
        // that.
        TestHost.idleUntil { webView.visibility == View.VISIBLE }
        return webView
    }

    /** Follows the payment form's redirect as a browser would, through the WebView's client. */
    private fun pay(webView: WebView) {
        val form = shadowOf(webView).lastLoadedUrl
        // Runs off the main thread because execute blocks. With redirects turned off, the Location
        // header is the URL a browser would visit next.
        val redirect = TestHost.offMain {
            OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(form).build()).execute()
                .use { it.header("Location")!! }
        }
        // Hands the redirect to the activity's own WebViewClient, which decides from that URL how
        // the purchase ended.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(redirect)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    @Test
    fun thePlaylistIsSortedByArtistAndTitleWithALetterIndex() {
        val list = TestHost.launch().topList()
        // Sorted by artist, then by title: the three Adria songs come first, ordered by title,
        // before Bura and Zora.
        assertEquals(listOf("Adria Harbour", "Adria Islands", "Adria Waves", "Bura North Wind", "Zora Light"),
            (0..4).map { list.text(it, R.id.textViewSongAuthor) + " " + list.text(it, R.id.textViewSongName) })
        val index = list.rootView.findViewById<RecyclerView>(R.id.playlistIndex)
        // '#' comes first, then one letter for each artist initial that has songs.
        assertEquals(listOf("#", "A", "B", "Z"), (0 until index.adapter!!.itemCount).map {
            (index.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString()
        })
    }

    @Test
    fun anUnpaidFormCancelsAndAPaidOneBuysTheSong() {
        // 0 from logIn means the seed listener is now logged in, which row taps need because
        // logged-out taps only show a toast.
        assertEquals(0, TestHost.logIn())
        val activity = TestHost.launch()

        val unpaid = purchase(activity, 0)
        // The from field defaults to the user's nickname.
        assertEquals("maja", unpaid.findViewById<EditText>(R.id.inputSongRequestFrom).text.toString())
        // This purchase was never marked paid on the server, so following its redirect ends the
        // screen with the failure toast.
        pay(order(unpaid))
        TestHost.idleUntil { unpaid.isFinishing }
        assertEquals(unpaid.getString(R.string.toast_song_purchase_failed), ShadowToast.getTextOfLatestToast())

        val paid = purchase(activity, 0)
        val webView = order(paid)
        // Marks the newest purchase, the one this order just created, as paid before the redirect
        // is followed.
        server.markPaid(server.songPurchases.last().id)
        pay(webView)
        TestHost.idleUntil { paid.isFinishing }
        assertEquals(paid.getString(R.string.toast_song_purchase_success), ShadowToast.getTextOfLatestToast())
        val label = activity.topList().row(0).findViewById<TextView>(R.id.textViewPurchasedLabel)
        // After the successful purchase, row 0 shows its purchased label once the list refreshes.
        TestHost.idleUntil { label.visibility == View.VISIBLE }
    }

    @Test
    fun theFirstRowsBuyButtonRestsBelowTheInfoButtonAndTakesItsTap() {
        assertEquals(0, TestHost.logIn())
        val activity = TestHost.launch()
        // Tapped through the window: the buy button, not the info button near it, must take the
        // touch and open the purchase of row 0's song.
        TestHost.tap(activity, activity.topList().row(0).findViewById(R.id.buttonTopListAdd))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SongPurchaseActivity::class.java.name, intent?.component?.className)
        // Row 0 is Adria Harbour, so its title extra is Harbour.
        assertEquals("Harbour", intent.getStringExtra("song-title"))
    }

    @Test
    fun twoBoughtSongsOfAnArtistDisableItsOtherRows() {
        // Two paid purchases are seeded on the server before login; the test expects them to
        // disable the artist's other rows.
        server.songPurchases.add(RadioServerStandIn.SongPurchase(1, 1, 12, paid = true))
        server.songPurchases.add(RadioServerStandIn.SongPurchase(2, 1, 13, paid = true))
        assertEquals(0, TestHost.logIn())
        val list = TestHost.launch().topList()
        server.playlistActive = true
        // Row 1 is another Adria song and turns unusable, while row 3, by Bura, stays usable.
        TestHost.idleUntil { list.row(1).findViewById<View>(R.id.songUnusableOverlay).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.row(3).findViewById<View>(R.id.songUnusableOverlay).visibility)
    }

    @Test
    fun theOverlayFollowsTheStatusSocket() {
        val activity = TestHost.launch()
        val overlay = activity.findViewById<View>(R.id.viewPlaylistDisabledOverlay)
        TestHost.idleUntil { overlay.visibility == View.GONE }
        // The playlist state arrives over the status socket: inactive covers the page with the
        // overlay, and active removes it.
        server.playlistActive = false
        TestHost.idleUntil { overlay.visibility == View.VISIBLE }
        server.playlistActive = true
        TestHost.idleUntil { overlay.visibility == View.GONE }
    }

    @Test
    fun aLoggedOutTapAsksToLogIn() {
        val activity = TestHost.launch()
        activity.topList().row(0).performClick()
        TestHost.idle()
        assertEquals(activity.getString(R.string.toast_not_logged_in_to_but_songs), ShadowToast.getTextOfLatestToast())
        // Logged out, the tap only shows a toast and starts no purchase.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun uncheckedTermsAndEmptyFieldsAreRefused() {
        assertEquals(0, TestHost.logIn())
        val intent = Intent().putExtra("song-id", 11).putExtra("song-author", "Zora").putExtra("song-title", "Light").putExtra("song-price", 5000)
        // setClassName points the intent at the app's purchase activity, as a row tap would.
        val purchase = TestHost.start(Robolectric.buildActivity(SongPurchaseActivity::class.java, intent.setClassName("com.evrelor.extrafm", SongPurchaseActivity::class.java.name)))
        // A song-price of 5000 shows as 50 kn, so the shown price is the extra divided by 100.
        assertEquals("Price: 50 kn", purchase.findViewById<TextView>(R.id.textViewBidTitle).text.toString())
        // The number of requests logged so far, so that only requests made by the refused clicks
        // are checked at the end.
        val requests = server.requests.size

        purchase.findViewById<Button>(R.id.buttonOpenPaymentDialog).performClick()
        // With the terms unchecked, the terms toast is what the first click shows.
        assertEquals(purchase.getString(R.string.purchase_terms_not_accepted_toast), ShadowToast.getTextOfLatestToast())
        purchase.findViewById<CheckBox>(R.id.termsCheckbox).isChecked = true
        purchase.findViewById<EditText>(R.id.inputSongRequestFrom).setText("")
        purchase.findViewById<Button>(R.id.buttonOpenPaymentDialog).performClick()
        assertEquals(purchase.getString(R.string.toast_song_purchase_fields_missing), ShadowToast.getTextOfLatestToast())
        TestHost.idle()
        // Neither refused click sent any request whose text contains purchase.
        assertTrue(server.requests.drop(requests).none { it.contains("purchase") })
    }

    @Test
    fun aStatusSocketClosedWhileOpeningIsNotLeftOpen() {
        // The server holds /status requests unanswered, so the socket is still opening when the
        // screen pauses.
        server.heldPaths.add("/status")
        TestHost.bindRadioService()
        val screen = Robolectric.buildActivity(ScreenActivity::class.java)
        TestHost.start(screen)
        TestHost.idleUntil { "GET /status" in server.requests }
        // Pauses while the socket is still opening; once the server answers, that socket must be
        // closed rather than left open.
        screen.pause()
        server.heldPaths.clear()
        // Gives the released request time to finish before the open sockets are counted.
        Thread.sleep(500)
        TestHost.idleUntil { server.statusSockets.isEmpty() }
        screen.resume()
        // Resuming opens exactly one new status socket.
        TestHost.idleUntil { server.statusSockets.size == 1 }
    }

    @Test
    fun aRetriedOrderRunsOneCountdown() {
        assertEquals(0, TestHost.logIn())
        // The first order fails on the server, but its reservation countdown still starts.
        server.failingPaths.add("/rest/api/initializeSongPurchase")
        val purchase = purchase(TestHost.launch(), 0)
        val countdown = purchase.findViewById<TextView>(R.id.songReservationCountdown)
        TestHost.idleUntil { purchase.findViewById<EditText>(R.id.inputSongRequestFrom).text.isNotEmpty() }
        purchase.findViewById<EditText>(R.id.inputSongRequestTo).setText("Ana")
        purchase.findViewById<CheckBox>(R.id.termsCheckbox).isChecked = true
        purchase.findViewById<Button>(R.id.buttonOpenPaymentDialog).performClick()
        // 01:55 is four seconds into a countdown that starts at 01:59.
        TestHost.idleUntil { countdown.text == "01:55" }
        server.failingPaths.clear()
        // The retry succeeds and starts a new countdown.
        purchase.findViewById<Button>(R.id.buttonOpenPaymentDialog).performClick()
        TestHost.idleUntil { purchase.findViewById<WebView>(R.id.paymentWebView).visibility == View.VISIBLE }
        val shown = mutableSetOf<String>()
        // Samples the countdown text on the main looper for 2.5 seconds.
        val end = System.currentTimeMillis() + 2500
        while (System.currentTimeMillis() < end) {
            TestHost.idle()
            shown += countdown.text.toString()
            Thread.sleep(20)
        }
        // Only the new countdown, from 01:59, writes the text; the first one would be at 01:54.
        assertTrue(shown.toString(), shown.all { it >= "01:56" })
    }
}
