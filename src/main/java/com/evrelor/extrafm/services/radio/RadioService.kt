/*
 * Runs radio playback as a foreground service: it builds an ExoPlayer over an HTTP stream, shows
 * an ongoing notification and lets bound clients start and stop playback through the binder. Two
 * coroutines start as soon as the object is constructed, even before onCreate. One polls the song
 * history every 10 s and updates shared song data and the notification. The other awards a credit
 * for each full minute the player is buffering or ready. Player, audio-focus and call-state
 * callbacks write into the shared RadioState keys, and a watchdog thread stops playback when
 * buffering lasts 10 s or more.
 */
package com.evrelor.extrafm.services.radio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.sendSimpleNotification
import com.evrelor.extrafm.profile.ServerUpdateUser
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.root.ScreenActivity
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.radio.contract.MediaControl
import com.evrelor.extrafm.services.radio.contract.PbPhoneStateListener
import com.evrelor.extrafm.services.radio.contract.RadioStateChangeListener

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Cache
import okhttp3.OkHttpClient

class RadioService : Service(), MediaControl,
    AudioManager.OnAudioFocusChangeListener,
    PbPhoneStateListener, Player.EventListener {

    companion object {
        /**
         * Buffering limit used by the watchdog in onPlayerStateChanged; 10000 ms is 10 seconds.
         */
        private const val BUFFERING_MAX_WAIT_TIME_IN_MILLIS: Long = 10000
        fun newIntent(context: Context): Intent {
            return Intent(context, RadioService::class.java)
        }

        /**
         * One id is shared by startForeground, the song-title updates and the cancel in onDestroy,
         * so all three act on the same notification.
         */
        private const val NOTIFICATION_ID = 1337
    }

    private lateinit var mAudioManager: AudioManager
    private lateinit var mMediaSource: MediaSource
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var mNotificationBuilder: NotificationCompat.Builder
    private val mRadioBinder = RadioBinder()
    private var mExoPlayer: ExoPlayer? = null
    /**
     * The handler reaches the service only through a WeakReference, so it does not keep the
     * service reachable; it is registered and unregistered in onCreate and onDestroy.
     */
    private val mPhoneStateHandler = PhoneStateHandler(WeakReference<PbPhoneStateListener>(this))
    /**
     * Volume saved before ducking and restored when focus is regained; it starts as the music
     * volume read in onCreate.
     */
    private var mStreamVolume: Int = 0
    private var mTelephonyManager: TelephonyManager? = null
    private var mShouldPlayMusic: Boolean = false
    var radioStateListener: RadioStateChangeListener? = null
    private var mRadioStartedPlaying: Long = 0
    private var mRadioStoppedPlaying: Long = 0
    // Polls the song play history and refreshes the current song and the notification
    private val mSongCollectionCoroutine = CoroutineScope(Dispatchers.IO).launch {
        // The first poll waits 1 s, and later polls run every 10 s after each attempt ends.
        delay(1000L)
        do {
            try {
                val response = ApiService.apiService.getSongPlayHistory().execute()
                if (response.isSuccessful) {
                    val songList = response.body()
                    if (songList != null) {
                        // The first entry is the current song. An empty list makes first() throw,
                        // and the catch below records that exception and the loop goes on.
                        val currentSong = songList.first()
                        // The last nine entries become the history, for example entries 2 to 10 of
                        // a ten-item list.
                        val songHistory = songList.takeLast(9)
                        // Shared data, the broadcast and the notification change only when the
                        // current song differs from the stored one, so an unchanged song causes no
                        // work.
                        if (ExtraDataService.mCurrentSong != currentSong) {
                            ExtraDataService.mCurrentSong = currentSong
                            ExtraDataService.mSongHistory.clear()
                            ExtraDataService.mSongHistory.addAll(songHistory)
                            ExtraApp.broadcastManager.sendSimpleNotification(ExtraDataService.INTENT_FILTER_GOT_SONG_META)
                            // The isInitialized checks are needed because this coroutine starts at
                            // construction and can run before onCreate has built the notification
                            // objects.
                            if (canPublishNewNotifications && ::mNotificationBuilder.isInitialized && ::mNotificationManager.isInitialized) {
                                mNotificationBuilder.setContentTitle(currentSong.title)
                                mNotificationBuilder.setContentText(currentSong.author)
                                mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build())
                            }
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance()
                        .recordException(RuntimeException("failed to get song history ${response.raw()}"))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            delay(10000)
        } while (true)
    }
    /**
     * Counts seconds of playback; it is not reset by stop(), so a partial minute carries over to
     * the next play session.
     */
    private var mSecondCounter = 0
    private val mOneMinute = 60
    private val mPropertyCredits = "credits"
    // Awards the user one credit for every minute of playback
    private val mCreditAwardCoroutine = CoroutineScope(Dispatchers.IO).launch {
        do {
            // At 60 counted seconds, the user's current credits plus one is posted, then the
            // counter restarts from zero.
            if (mSecondCounter == mOneMinute) {
                val jsonObject = JsonObject()
                jsonObject.addProperty(mPropertyCredits, ExtraDataService.user.creditsCurrent + 1)
                ServerUpdateUser(
                    ApiService.apiService.postUserUpdate(
                        jsonObject,
                        ExtraDataService.user.authKeyType + " " + ExtraDataService.user.authKey
                    ),
                    null
                ).updateCredits()
                mSecondCounter = 0
            }
            delay(1000)
            // isPlaying() counts buffering as playing, so buffering time also earns credit; before
            // the player exists it returns false.
            if (isPlaying()) {
                mSecondCounter++
            }
        } while (true)
    }
    /**
     * Set false in onDestroy so the song coroutine stops posting notifications after teardown.
     */
    var canPublishNewNotifications = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        canPublishNewNotifications = true
        // The player is created first because addListener below needs it, and the notification is
        // built before startForeground uses its builder.
        initializeExoPlayer()
        initializeNotification()
        mAudioManager = (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        mTelephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build())
        mTelephonyManager?.listen(mPhoneStateHandler, PhoneStateListener.LISTEN_CALL_STATE)
        mExoPlayer?.addListener(this)
        requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        canPublishNewNotifications = false
        ExtraDataService.mCurrentSong = null
        // Both coroutines run in their own scopes, so they keep running until they are cancelled
        // here.
        mSongCollectionCoroutine.cancel()
        mCreditAwardCoroutine.cancel()
        mNotificationManager.cancel(NOTIFICATION_ID)
        mExoPlayer?.removeListener(this)
        mExoPlayer?.release()
        mTelephonyManager?.listen(mPhoneStateHandler, PhoneStateListener.LISTEN_NONE)
        abandonFocus()
    }

    /**
     * When the app's task is removed, playback stops and the service ends itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stop()
        stopSelf()
    }

    private fun initializeNotification() {
        val notificationIntent = Intent(this, ScreenActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // The manager must be assigned before buildNotificationChannel runs, because that method
        // registers the channel through it.
        mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is created only on Android O and later; older versions get no channel.
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) buildNotificationChannel() else ""
        mNotificationBuilder = NotificationCompat.Builder(this)
                .setChannelId(id)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
        mNotificationBuilder.setContentIntent(pendingIntent)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun buildNotificationChannel(): String {
        val notificationChannel = NotificationChannel(
            Constants.CHANNEL_ID, Constants.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.description = Constants.CHANNEL_NAME
        notificationChannel.enableVibration(false)
        notificationChannel.setSound(null, null)
        mNotificationManager.createNotificationChannel(notificationChannel)
        return Constants.CHANNEL_ID
    }

    private fun initializeExoPlayer() {
        // HTTP cache of 10 × 1024 × 1024 = 10,485,760 bytes in the app cache directory.
        val cache = Cache(application.cacheDir, 10L * 1024L * 1024L)
        val okHttpClient = OkHttpClient.Builder().cache(cache).build()
        // If a server is set, "/stream" is appended to it; otherwise the stream URL comes from a
        // string resource.
        val uri = Uri.parse(ApiService.server?.plus("/stream") ?: getString(R.string.radio_stream_url))
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val dataSourceFactory = OkHttpDataSourceFactory(
                okHttpClient,
                Util.getUserAgent(application, getString(R.string.app_name)),
                null
            )
        val extractorsFactory = DefaultExtractorsFactory()
        mMediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
            .setExtractorsFactory(extractorsFactory).createMediaSource(uri)
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(applicationContext, trackSelector)
    }

    override fun play() {
        mShouldPlayMusic = true
        // The source is prepared again on every play, because stop() leaves the player idle.
        mExoPlayer?.prepare(mMediaSource)
        mExoPlayer?.playWhenReady = mShouldPlayMusic
        RadioState["key_play_when_ready"] = mShouldPlayMusic
        mRadioStartedPlaying = System.currentTimeMillis()
    }

    override fun stop() {
        mShouldPlayMusic = false
        mExoPlayer?.playWhenReady = mShouldPlayMusic
        mExoPlayer?.stop()
        // Seeking to zero after stop means the next prepare starts the stream from its beginning.
        mExoPlayer?.seekTo(0)
        RadioState["key_play_when_ready"] = mShouldPlayMusic
        mRadioStoppedPlaying = System.currentTimeMillis()
        mRadioStartedPlaying = 0
        mRadioStoppedPlaying = 0
    }

    override fun isPlaying(): Boolean {
        // A null player gives a null state, which matches neither case, so the result is false.
        val state = mExoPlayer?.playbackState
        return state == Player.STATE_BUFFERING ||
                state == Player.STATE_READY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mRadioBinder
    }

    private fun requestFocus() {
        mAudioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
    }

    private fun abandonFocus() {
        mAudioManager.abandonAudioFocus(this)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only gain and duckable loss are handled; every other focus change leaves the volume as
        // it is.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> mAudioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, mStreamVolume,
                    AudioManager.FLAG_PLAY_SOUND
                )
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The current volume is saved before dropping to level 1, so the AUDIOFOCUS_GAIN
                // branch can restore it.
                mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_PLAY_SOUND)
            }
        }
    }

    override fun phoneStateChanged(phoneState: Int) {
        when (phoneState) {
            // Playback resumes when the call ends only if the ringing branch paused it; the flag
            // is cleared first so this happens once.
            TelephonyManager.CALL_STATE_IDLE -> if (RadioState["key_radio_interrupted"] as Boolean) {
                RadioState["key_radio_interrupted"] = false
                play()
            }
            // A ringing call pauses the radio only while the player is loading, and it marks the
            // pause so the idle state can resume playback.
            TelephonyManager.CALL_STATE_RINGING -> if (mExoPlayer?.isLoading == true) {
                RadioState["key_radio_interrupted"] = true
                stop()
            }
        }
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?, trackSelections:
        TrackSelectionArray?
    ) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Mirrors the player's loading flag into the shared state for other readers.
        RadioState["key_is_loading"] = isLoading
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onSeekProcessed() {
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        // Player errors are only recorded; no playback change is made here.
        if (error != null) {
            FirebaseCrashlytics.getInstance().recordException(error)
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Stored first, so the buffering watchdog below reads the new state.
        RadioState["key_playback_state"] = playbackState
        when (playbackState) {
            // Idle and ended both mark playback as not wanted, and any other state, which is ready
            // here, marks it as wanted.
            Player.STATE_IDLE -> RadioState["key_play_when_ready"] = false
            // Stops playback if buffering lasts too long
            Player.STATE_BUFFERING -> Thread(
                object : Runnable {
                    // The start time is taken when the thread object is built, so the 10 s limit
                    // counts from the moment buffering began. Each entry into buffering starts a
                    // new thread.
                    val bufferingStartTime = System.currentTimeMillis()
                    override fun run() {
                        // The loop ends once another callback stores a state other than buffering.
                        while ((RadioState["key_playback_state"] as Int) == Player.STATE_BUFFERING) {
                            try {
                                // For example, if buffering began at t = 0 and the state is still
                                // buffering at t = 10,000 ms, stop() is called. The player then
                                // goes idle, which ends the loop on a later pass.
                                if (System.currentTimeMillis() - bufferingStartTime >=
                                    BUFFERING_MAX_WAIT_TIME_IN_MILLIS
                                ) {
                                    stop()
                                }
                                // The state is checked every 100 ms. An interrupt stops playback
                                // and the loop then checks the state again.
                                Thread.sleep(100L)
                            } catch (e: InterruptedException) {
                                stop()
                            }
                        }
                    }
                }).start()
            Player.STATE_ENDED -> RadioState["key_play_when_ready"] = false
            else -> RadioState["key_play_when_ready"] = true
        }
        // Listeners are told after RadioState has been updated, so they read the new values.
        radioStateListener?.notifyViewWithUpdates(false)
    }

    /**
     * Bound clients use this to get the service instance, so they can call play and stop and set
     * radioStateListener.
     */
    inner class RadioBinder : Binder() {
        val serviceInstance: RadioService
            get() = this@RadioService
    }
}
