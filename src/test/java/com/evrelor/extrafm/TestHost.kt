package com.evrelor.extrafm

import android.content.ComponentName
import android.os.Looper

import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.radio.RadioService
import com.evrelor.extrafm.services.radio.RadioState
import com.evrelor.extrafm.standin.RadioServerStandIn

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: one server stand-in for the whole run (the app reads its address once),
 * the main looper run until a condition holds, and the radio service bound the way Android binds it.
 */
object TestHost {

    val server: RadioServerStandIn by lazy {
        // Retrofit and OkHttp pick their Android platform (callbacks on the main looper) by this name.
        System.setProperty("java.vm.name", "Dalvik")
        RadioServerStandIn().also { System.setProperty("extrafm.server", it.start()) }
    }

    /** Clears what the app keeps in memory between screens, as a fresh process would have it. */
    fun freshProcess(): RadioServerStandIn {
        ExtraDataService.shopGroups.clear()
        ExtraDataService.stickers.clear()
        ExtraDataService.avatars.clear()
        ExtraDataService.tickets.clear()
        ExtraDataService.userOwnedItems.clear()
        ExtraDataService.user = ExtraDataService.generateEmptyUser()
        RadioState["key_play_when_ready"] = false
        RadioState["key_radio_interrupted"] = false
        return server
    }

    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
            Thread.sleep(20)
        }
    }

    fun bindRadioService(): RadioService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(RadioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java), service.onBind(null))
        return service
    }
}
