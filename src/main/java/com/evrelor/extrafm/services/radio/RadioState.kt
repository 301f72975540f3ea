package com.evrelor.extrafm.services.radio

import com.google.android.exoplayer2.Player

import java.util.concurrent.ConcurrentHashMap

/**
 * The radio's state, shared by the service and the screens: RadioState["key"] reads a value,
 * RadioState["key"] = value writes one. Each key read before it is written has its default.
 */
object RadioState {

    /**
     * A concurrent map, because the service and the screens read and write from different threads.
     * Any other key reads null until it is written, and set cannot store null.
     */
    private val mState = ConcurrentHashMap<String, Any>(mapOf(
        "key_play_when_ready" to false,
        "key_radio_interrupted" to false,
        "key_is_loading" to false,
        "key_playback_state" to Player.STATE_IDLE
    ))

    operator fun get(key: String): Any? = mState[key]

    operator fun set(key: String, value: Any) {
        mState[key] = value
    }
}
