package com.evrelor.extrafm.services.radio.contract

/**
 * Playback controls of the radio stream.
 */
interface MediaControl {

    /**
     * Starts the stream. isPlaying reports whether it runs between play and stop.
     */
    fun play()

    fun stop()

    fun isPlaying(): Boolean
}
