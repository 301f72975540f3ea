/*
 * Tests playback through the radio service that TestHost.launch binds. The play/pause button
 * starts and stops the stream in a foreground service, the phone call state pauses and resumes it,
 * and song data reaches the screen, the history and the notification. Finishing must let the
 * player go. Player state is read from RadioState entries and from the service itself.
 */
package com.evrelor.extrafm.services.radio

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.TestHost
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.ExtraDataService
import com.google.android.exoplayer2.Player

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioTest {

    @Before
    fun setUp() {
        TestHost.freshProcess()
        // Granted before anything starts; aRingingCallPausesAndIdleResumesTheStream drives the
        // phone call state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @After
    fun tearDown() = TestHost.finish()

    /**
     * Drawables loaded separately are distinct objects, so icons are compared by constantState,
     * which matches when both come from the same resource.
     */
    private fun ScreenActivity.icon() = findViewById<ImageView>(R.id.imageViewPlayPause).drawable.constantState

    private fun ScreenActivity.iconOf(id: Int) = getDrawable(id)!!.constantState

    /**
     * Playing means the player wants to play and is in STATE_READY; play-when-ready alone can be
     * true while the stream is still buffering.
     */
    private fun playing() = RadioState["key_play_when_ready"] == true && RadioState["key_playback_state"] == Player.STATE_READY

    @Test
    fun playAndStopDriveTheBoundServiceInTheForeground() {
        val activity = TestHost.launch()
        val service = TestHost.radioService

        activity.findViewById<View>(R.id.viewPlayPauseButtonBackground).performClick()
        TestHost.idleUntil { playing() }
        assertTrue(service.isPlaying())
        assertEquals(activity.iconOf(R.drawable.ic_pause), activity.icon())
        // The service has gone to the foreground with notification id 1337, the same id that the
        // notification test reads.
        assertEquals(1337, shadowOf(service).lastForegroundNotificationId)

        activity.findViewById<View>(R.id.viewPlayPauseButtonBackground).performClick()
        TestHost.idle()
        assertFalse(service.isPlaying())
        assertEquals(false, RadioState["key_play_when_ready"])
        assertEquals(activity.iconOf(R.drawable.ic_play), activity.icon())
    }

    @Test
    fun aRingingCallPausesAndIdleResumesTheStream() {
        val activity = TestHost.launch()
        activity.findViewById<View>(R.id.viewPlayPauseButtonBackground).performClick()
        TestHost.idleUntil { playing() }
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))

        // Ringing sets the interrupted flag and stops playback. The idle state afterwards clears
        // the flag and brings playback back without another tap.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        TestHost.idle()
        assertEquals(true, RadioState["key_radio_interrupted"])
        assertFalse(TestHost.radioService.isPlaying())

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        TestHost.idleUntil { playing() }
        assertEquals(false, RadioState["key_radio_interrupted"])
    }

    @Test
    fun theCurrentSongReachesTheScreenTheHistoryAndTheNotification() {
        val activity = TestHost.launch()
        val author = activity.findViewById<TextView>(R.id.textViewCurrentlyPlayingAuthor)
        // The author text stays empty until the current song has arrived.
        TestHost.idleUntil(15) { author.text.isNotEmpty() }

        val song = ExtraDataService.mCurrentSong!!
        assertEquals(song.author, author.text.toString())
        assertEquals(song.title, activity.findViewById<TextView>(R.id.textViewCurrentlyPlayingTitle).text.toString())
        assertEquals(ExtraDataService.mSongHistory.size, activity.findViewById<RecyclerView>(R.id.recyclerViewHistory).adapter!!.itemCount)
        assertTrue(ExtraDataService.mSongHistory.isNotEmpty())
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // android.title is the notification's title extra; the service's notification must show
        // the same song title.
        assertEquals(song.title, shadowOf(notifications).getNotification(1337).extras.getString("android.title"))
    }

    @Test
    fun aDestroyedServiceLetsGoOfTheStream() {
        val activity = TestHost.launch()
        activity.findViewById<View>(R.id.viewPlayPauseButtonBackground).performClick()
        TestHost.idleUntil { playing() }
        // Ends the activity and the service inside the test; tearDown calls TestHost.finish again
        // afterwards.
        TestHost.finish()
        // The stand-in player reads the stream on a thread of its own until it is let go.
        TestHost.idleUntil { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith("com.google.android.exoplayer2.SimpleExoPlayer") } } }
    }
}
