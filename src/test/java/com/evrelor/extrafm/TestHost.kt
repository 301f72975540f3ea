package com.evrelor.extrafm

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import com.evrelor.extrafm.profile.ServerLogIn
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.radio.RadioService
import com.evrelor.extrafm.services.radio.RadioState
import com.evrelor.extrafm.standin.RadioServerStandIn

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * What the tests share: one server stand-in for the whole run (the app reads its address once),
 * the main looper run until a condition holds, and the launcher started with its radio service
 * bound the way Android binds it.
 */
object TestHost {

    /**
     * Lazy, so the first use sets both properties before the app reads them. Every later test
     * reuses this server.
     */
    val server: RadioServerStandIn by lazy {
        // Retrofit and OkHttp pick their Android platform (callbacks on the main looper) by this name.
        System.setProperty("java.vm.name", "Dalvik")
        // start() returns the address, which the app picks up from extrafm.server.
        RadioServerStandIn().also { System.setProperty("extrafm.server", it.start()) }
    }

    /**
     * One entry per bind. finish destroys them all.
     */
    private val services = mutableListOf<ServiceController<RadioService>>()

    /** The radio service that the last launch bound. */
    val radioService: RadioService
        get() = services.last().get()

    /** Clears what the app keeps in memory, as a fresh process would have it. */
    fun freshProcess(): RadioServerStandIn {
        // Static state outlives a test in the same JVM, so every cache is emptied here.
        ExtraDataService.shopGroups.clear()
        ExtraDataService.stickers.clear()
        ExtraDataService.avatars.clear()
        ExtraDataService.tickets.clear()
        ExtraDataService.userOwnedItems.clear()
        ExtraDataService.chatMessages.clear()
        ExtraDataService.mSongHistory.clear()
        ExtraDataService.mCurrentSong = null
        ExtraDataService.user = ExtraDataService.generateEmptyUser()
        // Only these two keys are reset. key_is_loading and key_playback_state keep whatever the
        // last test left.
        RadioState["key_play_when_ready"] = false
        RadioState["key_radio_interrupted"] = false
        server.reset()
        return server
    }

    private val activities = mutableListOf<ActivityController<*>>()

    /** Binds the radio service as Android would, then starts the launcher, with a link if given. */
    fun launch(intent: Intent? = null): ScreenActivity {
        // Bound before the activity starts, so its bindService finds the service at once.
        bindRadioService()
        return start(Robolectric.buildActivity(ScreenActivity::class.java, intent))
    }

    /** Starts an activity; finish() ends it, so its sockets and receivers do not reach the next test. */
    fun <T : Activity> start(controller: ActivityController<T>): T {
        activities.add(controller)
        // setup runs create, start and resume. idle then runs what those posted.
        return controller.setup().get().also { idle() }
    }

    fun bindRadioService(): RadioService {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(RadioService::class.java).create()
        services.add(controller)
        // Every bindService for RadioService now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java), controller.get().onBind(null))
        return controller.get()
    }

    /** Ends the activities and services a test started, so they do not reach the next test. */
    fun finish() {
        // runCatching lets one failing teardown leave the rest to run. Activities already
        // destroyed are skipped.
        activities.forEach { runCatching { if (!it.get().isDestroyed) it.pause().stop().destroy() } }
        activities.clear()
        // Services go after the activities, so the activities have unbound first.
        services.forEach { it.destroy() }
        services.clear()
    }

    /** Logs in as the app does, by default as the stand-in's seed listener; 0 means logged in. */
    fun logIn(email: String = "maja@radio.test", password: String = "slusaj123"): Int =
        offMain { ServerLogIn(email, password).performLogin() }.also { idle() }

    /**
     * Runs only the main looper tasks due now. Delayed ones need the looper clock moved, as
     * idleFor does.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps a view's centre as a finger would: through the window, so whatever lies on top takes it. */
    fun tap(activity: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Both events use times 0 and the view's centre in window coordinates, so the decor
            // view routes them as a real touch.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idle()
    }

    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        // Counts wall-clock time, not looper time, because network threads move on in real time.
        // With 10 it gives up after 10,000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (condition()) return
            // Checked after the condition, so a condition met on the last pass still succeeds.
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            // Gives other threads time to post their results.
            Thread.sleep(20)
        }
    }

    /** Runs blocking work (network, Room) off the main thread, as the app does, and waits for it. */
    fun <T> offMain(work: () -> T): T {
        var result: Result<T>? = null
        // Any exception is caught here and rethrown on the calling thread.
        val thread = Thread { result = runCatching(work) }
        thread.start()
        // Keeps the main looper running while waiting, since the work may post to it. Gives up
        // after 15 s.
        idleUntil(15) { !thread.isAlive }
        // The thread has ended, so result is set.
        return result!!.getOrThrow()
    }
}
