// Stand-in for ExoPlayer 2's player API (not served at the version the app calls): only the
// members the radio service uses. SimpleExoPlayer below is a plain player that reads the stream.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

interface Player {

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }

    interface EventListener {
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onPlayerError(error: ExoPlaybackException?) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
        fun onSeekProcessed() {}
    }

    var playWhenReady: Boolean
    val playbackState: Int
    val isLoading: Boolean

    fun addListener(listener: EventListener)
    fun removeListener(listener: EventListener)
    fun stop()
    fun seekTo(positionMs: Long)
}

interface ExoPlayer : Player {
    fun prepare(mediaSource: MediaSource)
    fun release()
}

class ExoPlaybackException(cause: Throwable) : Exception(cause)

class PlaybackParameters

class Timeline

object ExoPlayerFactory {
    /**
     * Context and track selector are ignored in this stub, which always returns the reader below;
     * ExoPlayer builds its renderers and track selection from them.
     */
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector): ExoPlayer = SimpleExoPlayer()
}

/**
 * Plays a live stream the plain way: prepare() goes to buffering and reads the stream; once data
 * comes it is ready until stop(), which goes back to idle, or release(). Listeners hear each
 * change on the thread that made the player.
 */
class SimpleExoPlayer : ExoPlayer {

    private val mHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val mListeners = mutableListOf<Player.EventListener>()
    private var mCall: Call? = null

    override var playWhenReady = false
        set(value) {
            field = value
            notifyState()
        }
    override var playbackState = Player.STATE_IDLE
        private set
    override var isLoading = false
        private set

    override fun addListener(listener: Player.EventListener) {
        mListeners.add(listener)
    }

    override fun removeListener(listener: Player.EventListener) {
        mListeners.remove(listener)
    }

    override fun prepare(mediaSource: MediaSource) {
        // Any source that is not an ExtractorMediaSource throws ClassCastException here, while
        // ExoPlayer accepts every MediaSource.
        val source = mediaSource as ExtractorMediaSource
        mCall?.cancel()
        val call = source.dataSourceFactory.client.newCall(
            Request.Builder().url(source.uri.toString()).header("User-Agent", source.dataSourceFactory.userAgent).build())
        mCall = call
        changeState(Player.STATE_BUFFERING, true)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("stream answered ${it.code()}")
                        val body = it.body()!!.source()
                        var ready = false
                        // Bytes are skipped as they arrive and never decoded, so nothing is heard,
                        // unlike ExoPlayer, which renders the audio.
                        while (!call.isCanceled && !body.exhausted()) {
                            body.skip(body.buffer().size())
                            if (!ready) mHandler.post { if (mCall === call) changeState(Player.STATE_READY, true) }
                            ready = true
                        }
                    }
                    // At the end of the stream this stub stays ready with loading off, where
                    // ExoPlayer reports STATE_ENDED.
                    mHandler.post { if (mCall === call) changeState(Player.STATE_READY, false) }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                mHandler.post {
                    if (mCall === call) {
                        mListeners.toList().forEach { it.onPlayerError(ExoPlaybackException(e)) }
                        changeState(Player.STATE_IDLE, false)
                    }
                }
            }
        })
    }

    override fun stop() {
        mCall?.cancel()
        mCall = null
        changeState(Player.STATE_IDLE, false)
    }

    /**
     * Seeking does nothing in this stub; ExoPlayer moves the position.
     */
    override fun seekTo(positionMs: Long) {}

    /** Lets go of the stream for good; the player is not used after this. */
    override fun release() {
        mCall?.cancel()
        mCall = null
    }

    private fun changeState(state: Int, loading: Boolean) {
        if (loading != isLoading) {
            isLoading = loading
            mListeners.toList().forEach { it.onLoadingChanged(loading) }
        }
        if (state != playbackState) {
            playbackState = state
            notifyState()
        }
    }

    private fun notifyState() {
        mListeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, playbackState) }
    }
}
