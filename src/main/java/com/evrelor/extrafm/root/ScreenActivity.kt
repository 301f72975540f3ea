/*
 * Hosts the app's main screen: a ViewPager of screens tied to a bottom navigation widget, a
 * toolbar with an animated back button, and a radio control HUD that expands to show song history.
 * The radio runs in RadioService. The activity starts and binds it in onResume, then in onPause
 * unbinds it and stops it unless playback, an interruption or a stopServiceShutdown() call asks to
 * keep it alive. Local broadcasts from ExtraDataService drive song metadata, user avatar, playlist
 * purchase and social link handling, while a server status socket is open only between onResume
 * and onPause. HUD animators are built lazily on the first global layout, because they need
 * measured view sizes.
 */
package com.evrelor.extrafm.root

import android.animation.ValueAnimator
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.google.firebase.analytics.FirebaseAnalytics
import com.evrelor.extrafm.R
import com.evrelor.extrafm.about.AboutActivity
import com.evrelor.extrafm.database.model.UserDb
import com.evrelor.extrafm.extensions.glideLoadLocal
import com.evrelor.extrafm.extensions.glideLoadLocalWithCircleCrop
import com.evrelor.extrafm.extensions.glideLoadRemoteWithCircleCrop
import com.evrelor.extrafm.extensions.sendIntent
import com.evrelor.extrafm.extensions.toast
import com.evrelor.extrafm.news.NewsRootFragment
import com.evrelor.extrafm.playlist.HistoryAdapter
import com.evrelor.extrafm.playlist.SongPurchaseActivity
import com.evrelor.extrafm.playlist.XfireState
import com.evrelor.extrafm.profile.ProfileActivity
import com.evrelor.extrafm.profile.ResetPasswordDialog
import com.evrelor.extrafm.profile.ServerLogIn
import com.evrelor.extrafm.root.contract.BaseScreen
import com.evrelor.extrafm.root.contract.HardwareButtons
import com.evrelor.extrafm.root.contract.MainView
import com.evrelor.extrafm.root.contract.RadioHUDControllable
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ServerStatusDto
import com.evrelor.extrafm.services.radio.RadioService
import com.evrelor.extrafm.services.radio.RadioState
import com.evrelor.extrafm.services.radio.contract.RadioStateChangeListener
import com.evrelor.extrafm.services.util.Crypto
import com.evrelor.extrafm.services.util.NetworkUtil
import com.evrelor.extrafm.ui.ExtraWidget
import com.tooltip.Tooltip

import java.lang.ref.WeakReference

import jp.co.cyberagent.android.gpuimage.util.Rotation

import kotlinx.android.synthetic.main.activity_screen.*
import kotlinx.android.synthetic.main.activity_screen.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements the navigation, pager, radio state, HUD and server status callbacks itself, so most
 * listeners are registered with `this`.
 */
class ScreenActivity : AppCompatActivity(), MainView,
        View.OnClickListener,
        ExtraWidget.NavigationListener,
        ViewPager.OnPageChangeListener,
        RadioStateChangeListener,
        RadioHUDControllable,
        ViewTreeObserver.OnGlobalLayoutListener,
        ServerStatusWebSocketClient.ServerStatusCallback {

    companion object {
        /**
         * Pager page and navigation item shown when nothing else has been selected yet.
         */
        private const val DEFAULT_SCREEN = Constants.SCREEN_TOP_LIST
    }

    /**
     * Guideline begin offsets for the toolbar with the back button shown (max) and hidden (min),
     * both set in setupToolbar.
     */
    private var mMaxGuidelineMargin = 0
    private var mMinGuidelineMargin = 0
    private lateinit var mValueAnimator: ValueAnimator
    /**
     * Guards showToolbarBackButton and hideToolbarBackButton so that repeated calls don't restart
     * or reverse mValueAnimator.
     */
    private var mBackIsVisible: Boolean = false
    private lateinit var mScreenAdapter: ScreenAdapter
    /**
     * Null until onServiceConnected fires, so every call on it is null-safe.
     */
    private var mRadioService: RadioService? = null
    private lateinit var mServiceIntent: Intent
    /**
     * Result of bindService, checked before unbinding so that unbindService is never called for a
     * binding that failed.
     */
    private var mIsServiceBound = false
    /**
     * Vertical distance (top margin plus button height) the playlist info button slides up to
     * leave the screen.
     */
    private var playlistInfoButtonMoveDistance: Float = 0f
    private lateinit var mSongHistoryGuideAnimator : ValueAnimator
    /**
     * Stays null until the first onGlobalLayout builds the HUD animators, and that null check
     * stops them from being rebuilt on later layouts.
     */
    private var mRadioControlAnimator : ValueAnimator? = null
    private lateinit var mTriangleAnimator : ValueAnimator
    /**
     * The history panel can only expand while the radio HUD is expanded, and the radio HUD can
     * only collapse while history is collapsed.
     */
    private var mIsSongHistoryCollapsed = true
    /**
     * Starts false so that the first hideRadioHud(true) from onGlobalLayout passes its
     * expanded-state check and collapses the HUD.
     */
    private var mIsRadioHudCollapsed : Boolean = false
    /**
     * Set by setupRadioHudView so that tryToCollapseRadioHUD does nothing before the lateinit
     * mTriangleAnimator exists.
     */
    private var mIsRadioHudInitialized = false
    private val mHistoryListAdapter = HistoryAdapter()
    /**
     * Set just before this activity launches another screen, so that the following onPause only
     * unbinds and leaves the radio service running.
     */
    private var mStopServiceShutdown : Boolean = false
    /**
     * Ties the bound service to this activity: it registers as the radio state listener on connect
     * and clears that listener on disconnect.
     */
    private val mServiceConnection = object: ServiceConnection {
        // Only the listener is cleared here; mRadioService keeps its old reference.
        override fun onServiceDisconnected(name: ComponentName?) {
            mRadioService?.radioStateListener = null
        }

        // The binder is cast directly, so this connection only works with RadioService's own
        // binder.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val radioBinder : RadioService.RadioBinder = service as RadioService.RadioBinder
            mRadioService = radioBinder.serviceInstance
            mRadioService?.radioStateListener = this@ScreenActivity
            notifyViewWithUpdates(true)
        }
    }
    /**
     * Opened in onResume and closed in onPause, so server notifications only arrive while the
     * activity is in the foreground.
     */
    private val mServerSocket : ServerStatusWebSocketClient = ServerStatusWebSocketClient()

    /**
     * Fans a server status push out to the rest of the app: the shared XfireState flag, a playlist
     * visibility broadcast, the navigation widget's state and a broadcast of all purchased song
     * ids.
     */
    override fun onServerNotification(serverStatus: ServerStatusDto) {
        XfireState.isOnline = serverStatus.playlistActive
        val loadIntentActive : Intent = Intent(ExtraDataService.INTENT_PLAYLIST_VISIBILITY_CHANGED)
        loadIntentActive.putExtra(ExtraDataService.EXTRA_PLAYLIST_VISIBLE, serverStatus.playlistActive)
        ExtraApp.broadcastManager.sendIntent(loadIntentActive)
        bottomNavigationWidget.setXFireState(serverStatus.playlistActive)

        val intent: Intent = Intent(ExtraDataService.INTENT_FILTER_MULTIPLE_SONGS_PURCHASED)
        // Song ids are sent as an int array, so receivers read EXTRA_SONG_IDS with getIntArray.
        intent.putExtra(ExtraDataService.EXTRA_SONG_IDS, serverStatus.purchasedSongIds.toIntArray())
        ExtraApp.broadcastManager.sendIntent(intent)
    }

    /**
     * Handles a tap on a playlist entry. Logged-out users and songs already bought only get a
     * toast; otherwise the tap is logged as a view-item analytics event and the purchase screen
     * opens.
     */
    private val mPlaylistClickListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (ExtraApp.isUserLoggedIn()) {
                // A missing intent, missing extras or missing flag all count as not purchased.
                val isSongPurchased = intent?.extras?.getBoolean(ExtraDataService.EXTRA_SONG_PURCHASED) ?: false
                if (isSongPurchased) {
                    toast(R.string.toast_song_already_purchased)
                } else {
                    // Without extras nothing happens, not even a toast. Missing author and title
                    // become empty strings, and missing ints read as 0.
                    intent?.extras?.let {
                        val songPrice = it.getInt(ExtraDataService.EXTRA_SONG_PRICE)
                        val id = it.getInt(ExtraDataService.EXTRA_SONG_ID)
                        val author = it.getString(ExtraDataService.EXTRA_SONG_AUTHOR) ?: ""
                        val title = it.getString(ExtraDataService.EXTRA_SONG_TITLE) ?: ""
                        ExtraApp.firebaseAnalytics.logEvent(
                            FirebaseAnalytics.Event.VIEW_ITEM, Bundle().apply {
                                this.putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
                                this.putDouble(FirebaseAnalytics.Param.VALUE, songPrice.toDouble())
                                this.putString(FirebaseAnalytics.Param.CURRENCY, "HRK")
                                this.putString(FirebaseAnalytics.Param.ITEM_BRAND, author)
                                this.putString(FirebaseAnalytics.Param.ITEM_NAME, title)
                            })
                        goToSongPurchaseActivity(id, author, title, songPrice)
                    }
                }
            } else {
                toast(R.string.toast_not_logged_in_to_but_songs)
            }
        }
    }
    /**
     * Refreshes the toolbar avatar whenever another component broadcasts a user update.
     */
    private val mUserUpdateListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateUserUI()
        }
    }
    /**
     * Opens the broadcast social URL in whatever app handles ACTION_VIEW, after keeping the radio
     * alive through this activity's pause.
     */
    private val mSocialClickListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.extras?.let {
                val socialURI = Uri.parse(it.getString(ExtraDataService.EXTRA_SOCIAL_URL))
                val newIntent = Intent(Intent.ACTION_VIEW, socialURI)
                // Must come before startActivity, because onPause runs right after it and reads
                // the flag.
                stopServiceShutdown()
                startActivity(newIntent)
            }
        }
    }
    /**
     * Refreshes the now-playing row and the history list whenever new song metadata is broadcast.
     */
    private val mSongUpdateListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateSongMetadata()
        }
    }

    /**
     * Reads the avatar from the user currently cached in ExtraDataService, not from the database.
     */
    private fun updateUserUI() {
        val user: UserDb = ExtraDataService.user
        imageViewPortrait.glideLoadRemoteWithCircleCrop(user.avatarUrl)
    }

    /**
     * Keeps the radio service alive, then hands the song details to SongPurchaseActivity's
     * starter.
     */
    private fun goToSongPurchaseActivity(songId: Int, author: String, title: String, songPrice: Int) {
        stopServiceShutdown()
        SongPurchaseActivity.startActivity(this@ScreenActivity,
            songId, author, title, songPrice)
    }

    private fun updateSongMetadata() {
        updateCurrentlyPlayingUI()
        updateSongHistory()
    }

    /**
     * Does nothing while no current song is cached. A song with the API's default cover string
     * gets the local placeholder instead of a remote load.
     */
    private fun updateCurrentlyPlayingUI() {
        ExtraDataService.mCurrentSong?.let { song ->
            textViewCurrentlyPlayingAuthor.text = song.author
            textViewCurrentlyPlayingTitle.text = song.title
            if (song.cover_url == ApiService.DEFAULT_SONG_COVER_STRING) {
                imageViewCurrentlyPlayingCover.glideLoadLocalWithCircleCrop(R.drawable.img_song_cover_placeholder)
            } else {
                imageViewCurrentlyPlayingCover.glideLoadRemoteWithCircleCrop(song.cover_url)
            }
        }
    }

    /**
     * Replaces the adapter's contents with the history list cached in ExtraDataService.
     */
    private fun updateSongHistory() {
        mHistoryListAdapter.loadSongsToHistory(ExtraDataService.mSongHistory)
    }

    /**
     * setupToolbar must run before setupPageFragments, because selecting a page can call
     * showToolbarBackButton, which uses mValueAnimator. setupCurrentlyPlaying builds
     * mSongHistoryGuideAnimator, which the HUD methods later need.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        // Handles a deep link that cold-starts the activity; onNewIntent covers links that arrive
        // while it already exists.
        activityCreatedExternalyFlow()
        mServiceIntent = RadioService.newIntent(this@ScreenActivity)
        // HUD sizes can only be read after layout, so the work continues in onGlobalLayout.
        viewPlayPauseButtonBackground?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        setupToolbar()
        setupPageFragments()
        setupSongHistoryLayout(this@ScreenActivity)
        setupCurrentlyPlaying()
        updateSongMetadata()
        setupPlaylistInfoButton()
        viewPlayPauseButtonBackground.setOnClickListener(this)
        viewPlayPauseButtonBackground.setOnLongClickListener {
            toggleRadioHud()
            true
        }

        // The four receivers registered here are unregistered in onDestroy.
        ExtraApp.broadcastManager.registerReceiver(mSongUpdateListener,
            IntentFilter(ExtraDataService.INTENT_FILTER_GOT_SONG_META))
        ExtraApp.broadcastManager.registerReceiver(mPlaylistClickListener,
            IntentFilter(ExtraDataService.INTENT_FILTER_CLICKED_PLAYLIST_ENTRY))
        ExtraApp.broadcastManager.registerReceiver(mUserUpdateListener,
            IntentFilter(ExtraDataService.INTENT_FILTER_USER_UPDATED))
        ExtraApp.broadcastManager.registerReceiver(mSocialClickListener,
            IntentFilter(ExtraDataService.INTENT_FILTER_CLICKED_SOCIAL_ENTRY))
        // Runs after the views are set up, because it updates imageViewPortrait on the main
        // thread.
        reAuthenticateUser()
    }

    /**
     * setIntent is needed so that activityCreatedExternalyFlow reads the new intent's data rather
     * than the one that first created the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        activityCreatedExternalyFlow()
    }

    /**
     * Any intent that carries a data URI opens the full-screen password reset dialog, using its
     * "token" query parameter or an empty string when that is missing.
     */
    private fun activityCreatedExternalyFlow() {
        val data = intent.data
        if (data != null) {
            ResetPasswordDialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen,
                    data.getQueryParameter("token") ?: "")
                    .show()
        }
    }

    /**
     * Signs in again in the background for a user stored as logged in: it loads the user row,
     * shows its avatar, then logs in to the server with the decrypted password when the internet
     * is reachable.
     */
    private fun reAuthenticateUser() {
        if (ExtraApp.isUserLoggedIn()) {
            // Database and network work run on the IO dispatcher, and only the avatar update
            // switches to Main.
            CoroutineScope(Dispatchers.IO).launch {
                val dao = ExtraApp.extraDb.userDao()
                // Looks up the row by the user id saved in shared preferences.
                val user: UserDb = dao.getUserBy(ExtraApp.sharedPrefs.loggedInUserId)

                ExtraDataService.user = user
                withContext(Dispatchers.Main) {
                    updateUserFromDatabase(user)
                }

                // When offline, the cached user stays logged in, and only a completed login that
                // doesn't return REQUEST_OK forces a logout.
                if (NetworkUtil.isInternetReachable()) {
                    val login: ServerLogIn = ServerLogIn(user.email,
                        Crypto.decrypt(user.password))
                    val loginResult: Int = login.performLogin()

                    if (loginResult != ExtraDataService.REQUEST_OK) {
                        ExtraApp.forceUserLogout()
                    }
                }
            }
        }
    }

    /**
     * Only the avatar comes from the database user here; other user fields aren't shown on this
     * screen.
     */
    fun updateUserFromDatabase(user: UserDb) {
        imageViewPortrait.glideLoadRemoteWithCircleCrop(user.avatarUrl)
    }

    /**
     * Clears any keep-alive request left from before, starts the radio service (as a foreground
     * service on Android O and later) and binds to it, then opens the status socket.
     */
    override fun onResume() {
        super.onResume()
        mStopServiceShutdown = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mServiceIntent)
        } else {
            startService(mServiceIntent)
        }
        // BIND_AUTO_CREATE also creates the service if it isn't running when the bind happens.
        mIsServiceBound = bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)

        // The callback is held through a WeakReference, so the socket client doesn't keep this
        // activity reachable.
        mServerSocket.setCallback(WeakReference<ServerStatusWebSocketClient.ServerStatusCallback>(this@ScreenActivity))
        mServerSocket.openSocket()
    }

    /**
     * The socket is closed before its callback is removed, and then the service is released.
     */
    override fun onPause() {
        super.onPause()
        mServerSocket.closeSocket()
        mServerSocket.removeCallback()
        // The first matching case wins. For example, while the radio is playing,
        // "key_play_when_ready" is true, so the service is only unbound and keeps playing in the
        // background. It is stopped only when the radio isn't playing or interrupted and no
        // keep-alive was requested.
        when {
            RadioState["key_play_when_ready"] as Boolean -> {
                unbindService(false)
            }
            RadioState["key_radio_interrupted"] as Boolean -> {
                unbindService(false)
            }
            mStopServiceShutdown -> {
                unbindService(false)
            }
            else -> {
                unbindService(true)
            }
        }
    }

    /**
     * Call this right before starting another activity from here, so that the onPause that follows
     * only unbinds the radio service.
     */
    fun stopServiceShutdown() {
        mStopServiceShutdown = true
    }

    /**
     * Detaches this activity from the service (no new notifications, no state listener). When
     * asked, it also stops playback and the service itself.
     */
    private fun unbindService(stopServiceAfterUnbind: Boolean) {
        // The keep-alive flag applies to a single pause only and is cleared here whatever the
        // outcome.
        mStopServiceShutdown = false
        mRadioService?.apply {
            canPublishNewNotifications = false
            radioStateListener = null
            // Playback is stopped through the binder before stopService, while the reference is
            // still valid.
            if (stopServiceAfterUnbind) stop()
        }
        // Skips unbinding when bindService had failed or the service was already unbound.
        if (mIsServiceBound) {
            this@ScreenActivity.unbindService(mServiceConnection)
            mIsServiceBound = false
        }
        if (stopServiceAfterUnbind) {
            stopService(mServiceIntent)
        }
    }

    /**
     * Chooses the action from the shared RadioState flag rather than from the icon. The icon is
     * switched right away, while the service calls are skipped when no service is bound.
     */
    private fun playPausePressed() {
        if (RadioState["key_play_when_ready"] as Boolean) {
            mRadioService?.stop()
            imageViewPlayPause.setImageResource(R.drawable.ic_play)
        } else {
            mRadioService?.play()
            imageViewPlayPause.setImageResource(R.drawable.ic_pause)
            showFirstRunOnboardingTooltip()
        }
    }

    /**
     * Shows the song history tooltip on the first play ever. The flag is cleared before the
     * tooltip is posted, so it appears only once per install.
     */
    private fun showFirstRunOnboardingTooltip() {
        if (ExtraApp.sharedPrefs.firstRun) {
            ExtraApp.sharedPrefs.firstRun = false
            // The 25 ms delay gives the play/pause view time to settle after the icon change
            // before the tooltip anchors to it.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val tooltip = Tooltip.Builder(findViewById<View>(R.id.viewPlayPauseButtonBackground))
                            .setText(R.string.tooltip_access_song_history)
                            .setTextColor(ContextCompat.getColor(this@ScreenActivity, R.color.colorTextPrimaryLight))
                            .setBackgroundColor(ContextCompat.getColor(this@ScreenActivity, R.color.rosebudCherry))
                            .setGravity(Gravity.TOP)
                            .setArrowHeight(R.dimen.tooltip_arrow_height)
                            .setArrowWidth(R.dimen.tooltip_arrow_width)
                            .setCancelable(true)
                            .setCornerRadius(R.dimen.tooltip_corner_radius)
                            .build()
                    tooltip.show()
                }
            }, 25)
        }
    }

    /**
     * Undoes the receiver and listener registrations made in onCreate and setupPageFragments.
     */
    override fun onDestroy() {
        super.onDestroy()
        ExtraApp.broadcastManager.unregisterReceiver(mSongUpdateListener)
        ExtraApp.broadcastManager.unregisterReceiver(mPlaylistClickListener)
        ExtraApp.broadcastManager.unregisterReceiver(mUserUpdateListener)
        ExtraApp.broadcastManager.unregisterReceiver(mSocialClickListener)
        bottomNavigationWidget.removeNavigationListener()
        viewPagerMain.removeOnPageChangeListener(this)
    }

    override fun showBottomNavigation() {
        bottomNavigationWidget.visibility = View.VISIBLE
    }

    override fun hideBottomNavigation() {
        bottomNavigationWidget.visibility = View.GONE
    }

    override fun showRadioControl() {
        radioControlLayout.visibility = View.VISIBLE
    }

    override fun hideRadioControl() {
        radioControlLayout.visibility = View.GONE
    }

    override fun selectPage(pageId: Int) {
        bottomNavigationWidget.setStartingItem(pageId)
    }

    /**
     * Reports the fixed page count from Constants, not from the adapter.
     */
    override fun getNumberOfScreens(): Int = Constants.MAX_NUMBER_OF_SCREENS_IN_PAGER

    /**
     * Widens the toolbar's left guideline by the back button size, either animated through
     * mValueAnimator or set directly to the max margin.
     */
    override fun showToolbarBackButton(animate: Boolean) {
        if (!mBackIsVisible) {
            mBackIsVisible = true
            if (animate) {
                mValueAnimator.start()
            } else {
                // Without animation, the guideline jumps straight to mMaxGuidelineMargin, which is
                // the value the animator ends on.
                val layoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.guideBegin = mMaxGuidelineMargin
                guideline.layoutParams = layoutParams
            }
        }
    }

    /**
     * Mirrors showToolbarBackButton: the animator is reversed back to 0, or the guideline is set
     * directly to mMinGuidelineMargin.
     */
    override fun hideToolbarBackButton(animate: Boolean) {
        if (mBackIsVisible) {
            mBackIsVisible = false
            if (animate) {
                mValueAnimator.reverse()
            } else {
                val layoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.guideBegin = mMinGuidelineMargin
                guideline.layoutParams = layoutParams
            }
        }
    }

    /**
     * Dispatches by view identity. The logo and the title both open About, and the triangle and
     * the HUD layout both toggle history.
     */
    override fun onClick(v: View) {
        // Haptic feedback is played for every click, even on views with no matching branch.
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        when (v) {
            viewPlayPauseButtonBackground -> {
                playPausePressed()
            }
            imageViewPortrait -> {
                openProfile()
            }
            imageViewAppLogo -> {
                openAbout()
            }
            textSwitchScreenTitle -> {
                openAbout()
            }
            imageViewBackButton -> {
                onBackPressed()
            }
            extraTriangle -> {
                toggleSongHistoryListView()
            }
            radioControlLayout -> {
                toggleSongHistoryListView()
            }
            buttonPlaylistInfo -> {
                // Keeps the radio alive before the browser opens this fixed playlist info page.
                val playlistInfoIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://radio.example/playlist-info/"))
                stopServiceShutdown()
                startActivity(playlistInfoIntent)
            }
        }
    }

    /**
     * Caches the slide distance once from dimensions. For example, a 16 px margin and a 48 px
     * button give 64 px.
     */
    private fun setupPlaylistInfoButton() {
        val margin = resources.getDimension(R.dimen.playlist_info_button_margin_top)
        val sizeHeight = resources.getDimension(R.dimen.playlist_info_button_size)
        playlistInfoButtonMoveDistance = margin + sizeHeight
        buttonPlaylistInfo.setOnClickListener(this)
    }

    /**
     * Slides the playlist info button so that it rests on screen only on the top list page. At
     * rest (offset 0) it sits at 0 on SCREEN_TOP_LIST and at -distance on every other page.
     */
    private fun movePlaylistInfoButton(position: Int, positionOffset: Float) {
        if (positionOffset == 0f) {
            when (position) {
                Constants.SCREEN_SOCIAL_FEED -> {
                    buttonPlaylistInfo.translationY = -playlistInfoButtonMoveDistance
                }
                Constants.SCREEN_TOP_LIST -> {
                    buttonPlaylistInfo.translationY = 0f
                }
                else -> {
                    buttonPlaylistInfo.translationY = -playlistInfoButtonMoveDistance
                }
            }
        } else {
            // While swiping, position is the left page and offset is how far the swipe has gone
            // toward the next one. With a 64 px distance and offset 0.25, SCREEN_SOCIAL_FEED gives
            // 64 * -0.75 = -48, moving toward 0, and SCREEN_TOP_LIST gives -16, moving away.
            when (position) {
                Constants.SCREEN_SOCIAL_FEED -> {
                    buttonPlaylistInfo.translationY = playlistInfoButtonMoveDistance * (-1 + positionOffset)
                }
                Constants.SCREEN_TOP_LIST -> {
                    buttonPlaylistInfo.translationY = playlistInfoButtonMoveDistance * (-positionOffset)
                }
                else -> {
                    buttonPlaylistInfo.translationY = -playlistInfoButtonMoveDistance
                }
            }
        }
    }

    /**
     * Loads the toolbar images, works out the back button guideline range and animator, and wires
     * the title switcher and click handlers.
     */
    private fun setupToolbar() {
        imageViewPortrait.glideLoadLocalWithCircleCrop(R.drawable.img_avatar_placeholder)
        imageViewBackButton.glideLoadLocal(R.drawable.ic_left_arrow_on_circle)
        imageViewAppLogo.glideLoadLocal(R.drawable.img_extra_app_logo)
        val animIn: Animation = AnimationUtils.loadAnimation(baseContext, R.anim.slide_in_top)
        val animOut: Animation = AnimationUtils.loadAnimation(baseContext, R.anim.slide_out_bottom)

        // This same LayoutParams object is changed by the animator below and reassigned on each
        // frame.
        val layoutParams: ConstraintLayout.LayoutParams = guideline.layoutParams as ConstraintLayout.LayoutParams
        val guideWidth = resources.getDimensionPixelSize(R.dimen.back_button_size)
        // For example, a 16 px starting guide and a 48 px back button give min 16 and max 64.
        mMinGuidelineMargin = layoutParams.guideBegin
        mMaxGuidelineMargin = mMinGuidelineMargin + guideWidth

        // Animates from 0 to the button size, added on top of the min margin. start() reveals the
        // back button and reverse() hides it.
        mValueAnimator = ValueAnimator.ofInt(0, guideWidth).apply {
            duration = 500
            addUpdateListener { animation ->
                val changedValue = animation?.animatedValue as Int
                layoutParams.guideBegin = mMinGuidelineMargin + changedValue
                guideline.layoutParams = layoutParams
            }
        }
        imageViewBackButton.setOnClickListener(this)

        // The factory is called by the TextSwitcher for each child it needs. Each title view is
        // selected, which TextView requires for marquee ellipsizing.
        appToolbar.textSwitchScreenTitle.setFactory {
            (LayoutInflater.from(baseContext).inflate(R.layout.item_text_screen_title, null) as TextView).apply {
                isSelected = true
            }
        }
        appToolbar.textSwitchScreenTitle.inAnimation = animIn
        appToolbar.textSwitchScreenTitle.outAnimation = animOut
        imageViewPortrait.setOnClickListener(this)
        imageViewAppLogo.setOnClickListener(this)
        appToolbar.textSwitchScreenTitle.setOnClickListener(this)

        // A long press on the logo or on the title shows the version toast instead of opening
        // About.
        imageViewAppLogo.setOnLongClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            showAppVersion()
            true
        }
        appToolbar.textSwitchScreenTitle.setOnLongClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            showAppVersion()
            true
        }
    }

    private fun showAppVersion() {
        toast(message = "Radio App v1.1.5 (42)")
    }

    /**
     * Attaches the pager adapter and listeners, and falls back to DEFAULT_SCREEN only when no
     * fragment or navigation item has been chosen yet.
     */
    private fun setupPageFragments() {
        mScreenAdapter = ScreenAdapter(supportFragmentManager, this@ScreenActivity)
        viewPagerMain.adapter = mScreenAdapter
        viewPagerMain.addOnPageChangeListener(this)
        // Skipping the reset when a current fragment exists keeps the page that was already
        // showing, for example after recreation.
        if (mScreenAdapter.getCurrentFragment() == null) {
            viewPagerMain.setCurrentItem(DEFAULT_SCREEN, false)
        }
        bottomNavigationWidget.setNavigationListener(this)
        // -1 means the widget has no selection yet.
        if (bottomNavigationWidget.selectedItem == -1) {
            bottomNavigationWidget.setStartingItem(DEFAULT_SCREEN)
        }
    }

    /**
     * Sets up the now-playing row, and shows the pause icon when the radio is already set to play.
     */
    private fun setupCurrentlyPlaying() {
        imageViewCurrentlyPlayingCover.glideLoadLocalWithCircleCrop(R.drawable.img_song_cover_placeholder)
        setupListExpand()
        textViewCurrentlyPlayingAuthor.isSelected = true
        textViewCurrentlyPlayingTitle.isSelected = true

        // RadioState values are read as untyped entries and cast to Boolean.
        if (RadioState["key_play_when_ready"] as Boolean) {
            imageViewPlayPause.setImageResource(R.drawable.ic_pause)
        } else {
            imageViewPlayPause.setImageResource(R.drawable.ic_play)
        }

        extraTriangle.setOnClickListener(this)
        radioControlLayout.setOnClickListener(this)
    }

    /**
     * The history list uses a fixed-size vertical RecyclerView with the shared adapter.
     */
    private fun setupSongHistoryLayout(context: Context) {
        recyclerViewHistory.apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            itemAnimator = DefaultItemAnimator()
            adapter = mHistoryListAdapter
        }
    }

    /**
     * Builds the animator that moves the upper guideline up by half the parent's height to reveal
     * song history. start() expands and reverse() collapses.
     */
    private fun setupListExpand() {
        val layoutParams = guidelineUpper.layoutParams as ConstraintLayout.LayoutParams
        val guidePercent = layoutParams.guidePercent
        // For example, a guide at 0.8 animates to 0.3. A start value under 0.5 would give a
        // negative percent.
        val percentEnd = guidePercent - 0.5f

        mSongHistoryGuideAnimator = ValueAnimator.ofFloat(guidePercent, percentEnd).apply {
            duration = 500
            addUpdateListener { animation ->
                val changedPercentage = animation?.animatedValue as Float
                layoutParams.guidePercent = changedPercentage
                guidelineUpper.layoutParams = layoutParams
            }
        }
    }

    /**
     * Needs measured sizes, so it is only called from onGlobalLayout. start() on either animator
     * collapses its view and reverse() expands it.
     */
    private fun setupRadioHudView() {
        // The current laid-out width is the expanded width. Collapsing to the layout's height
        // makes it as wide as it is tall.
        val expandedWidth : Int = radioControlLayout.width
        val collapsedWidth : Int = radioControlLayout.height
        val expandedHeight : Int = extraTriangle.height
        val collapsedHeight = 0

        var constraintSet = ConstraintSet()
        // Pins the layout to an explicit pixel width so that later width changes through
        // layoutParams take effect.
        constraintSet.clone(rootConstraintLayout)
        constraintSet.constrainWidth(radioControlLayout.id, expandedWidth)
        constraintSet.applyTo(rootConstraintLayout)
        // No duration is set here. The show and hide methods set it before each run.
        mRadioControlAnimator = ValueAnimator.ofInt(expandedWidth, collapsedWidth).apply {
            addUpdateListener { animator ->
                val layoutParams = radioControlLayout.layoutParams
                layoutParams.width = animator.animatedValue as Int
                radioControlLayout.requestLayout()
            }
        }
        // The triangle collapses from its measured height to 0.
        mTriangleAnimator = ValueAnimator.ofInt(expandedHeight, collapsedHeight).apply {
            duration = 300
            addUpdateListener { animator ->
                val layoutParams = extraTriangle.layoutParams
                layoutParams.height = animator.animatedValue as Int
                extraTriangle.requestLayout()
            }
        }
        // From here on, tryToCollapseRadioHUD may use the animators.
        mIsRadioHudInitialized = true
    }

    /**
     * Does nothing while the radio HUD is collapsed, because history can only open from the
     * expanded HUD.
     */
    private fun toggleSongHistoryListView() {
        if (mIsSongHistoryCollapsed && !mIsRadioHudCollapsed) {
            expandHistoryHud(false)
        } else if (!mIsRadioHudCollapsed) {
            collapseHistoryHud(false)
        }
    }

    /**
     * Expands the HUD only when both HUD and history are collapsed. In every other state it
     * collapses, closing history first.
     */
    private fun toggleRadioHud() {
        if (mIsRadioHudCollapsed && mIsSongHistoryCollapsed) {
            showRadioHud(false)
        } else {
            tryToCollapseRadioHUD()
        }
    }

    /**
     * Runs on every global layout, but the null check means the HUD is built and collapsed at once
     * only the first time.
     */
    override fun onGlobalLayout() {
        if (mRadioControlAnimator == null) {
            setupRadioHudView()
            hideRadioHud(true)
        }
    }

    /**
     * Returns early unless both the HUD and history are collapsed. Expanding uses reverse() on the
     * collapse animators.
     */
    override fun showRadioHud(showRadioHudImmediately: Boolean) {
        if (mIsRadioHudCollapsed && mIsSongHistoryCollapsed) {
            mIsRadioHudCollapsed = false
            // A zero duration makes the reverse jump straight to the expanded sizes.
            if (showRadioHudImmediately) {
                mRadioControlAnimator?.duration = 0
                mRadioControlAnimator?.reverse()
                mTriangleAnimator.duration = 0
                mTriangleAnimator.reverse()
                imageViewArrowUp.animate().alpha(1f).setDuration(0).start()
            } else {
                // The width grows first, and the triangle and arrow follow 100 ms later.
                mRadioControlAnimator?.duration = 500
                mRadioControlAnimator?.reverse()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        mTriangleAnimator.duration = 300
                        mTriangleAnimator.reverse()
                        imageViewArrowUp.animate().alpha(1f).setDuration(300).start()
                    }
                }, 100)
            }
        }
    }

    /**
     * Hides the HUD only when it is expanded and history is closed. Callers that need history
     * closed first go through tryToCollapseRadioHUD.
     */
    override fun hideRadioHud(hideRadioHudImmediately: Boolean) {
        if (!mIsRadioHudCollapsed && mIsSongHistoryCollapsed) {
            mIsRadioHudCollapsed = true
            if (hideRadioHudImmediately) {
                // A zero duration snaps to the collapsed sizes. onGlobalLayout uses this for the
                // first hide.
                mRadioControlAnimator?.duration = 0
                mRadioControlAnimator?.start()
                mTriangleAnimator.duration = 0
                mTriangleAnimator.start()
                imageViewArrowUp.animate().alpha(0f).setDuration(0).start()
            } else {
                mRadioControlAnimator?.duration = 500
                mRadioControlAnimator?.start()
                mTriangleAnimator.duration = 300
                mTriangleAnimator.start()
                imageViewArrowUp.animate().alpha(0f).setDuration(300).start()
            }
        }
    }

    /**
     * Requires the HUD to be expanded with history collapsed. It moves the guideline with
     * mSongHistoryGuideAnimator and turns the arrow to ROTATION_180's angle over the same
     * duration.
     */
    override fun expandHistoryHud(expandHistoryHudImmediately: Boolean) {
        if (mIsSongHistoryCollapsed && !mIsRadioHudCollapsed) {
            mIsSongHistoryCollapsed = false
            val rotation: Rotation = Rotation.ROTATION_180
            val animationDuration: Long = if (expandHistoryHudImmediately) 0L else 500L
            mSongHistoryGuideAnimator.duration = animationDuration
            mSongHistoryGuideAnimator.start()
            imageViewArrowUp.animate().rotation(rotation.asInt().toFloat()).setDuration(animationDuration).start()
        }
    }

    /**
     * The reverse of expandHistoryHud: the guideline animator is reversed and the arrow goes back
     * to Rotation.NORMAL's angle.
     */
    override fun collapseHistoryHud(collapseHistoryHudImmediately: Boolean) {
        if (!mIsSongHistoryCollapsed && !mIsRadioHudCollapsed) {
            mIsSongHistoryCollapsed = true
            val rotation: Rotation = Rotation.NORMAL
            val animationDuration: Long = if (collapseHistoryHudImmediately) 0L else 500L
            mSongHistoryGuideAnimator.duration = animationDuration
            mSongHistoryGuideAnimator.reverse()
            imageViewArrowUp.animate().rotation(rotation.asInt().toFloat()).setDuration(animationDuration).start()
        }
    }

    /**
     * Overrides Activity.setTitle to send the string through the animated TextSwitcher instead of
     * the window title.
     */
    override fun setTitle(titleId: Int) {
        appToolbar.textSwitchScreenTitle.setText(resources.getString(titleId))
    }

    /**
     * Menu item ids are used directly as pager positions, so they must match the page order.
     */
    override fun onUserSelectedMenuItem(menuItemId: Int) {
        bottomNavigationWidget.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        viewPagerMain.setCurrentItem(menuItemId)
    }

    /**
     * Opens the profile with a shared element transition on the avatar, after asking the service
     * to stay alive.
     */
    override fun openProfile() {
        stopServiceShutdown()
        val profileActivityIntent = Intent(this@ScreenActivity, ProfileActivity::class.java)
        // Uses the portrait's transition name so that the profile screen can match the shared
        // view.
        val options = ActivityOptions.makeSceneTransitionAnimation(this@ScreenActivity,
                imageViewPortrait, ViewCompat.getTransitionName(imageViewPortrait))
        ActivityCompat.startActivity(this@ScreenActivity, profileActivityIntent, options.toBundle())
    }

    private fun openAbout() {
        stopServiceShutdown()
        val aboutActivityIntent = Intent(this@ScreenActivity, AboutActivity::class.java)
        val options = ActivityOptions.makeSceneTransitionAnimation(this@ScreenActivity,
                imageViewAppLogo, ViewCompat.getTransitionName(imageViewAppLogo))
        ActivityCompat.startActivity(this@ScreenActivity, aboutActivityIntent, options.toBundle())
    }

    /**
     * Runs on every scroll frame, so the playlist button follows the finger.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        movePlaylistInfoButton(position, positionOffset)
    }

    /**
     * Keeps the navigation widget, title, back button and HUD in line with the newly selected
     * page.
     */
    override fun onPageSelected(position: Int) {
        bottomNavigationWidget.selectItem(position)

        val screen: Fragment = mScreenAdapter.getItem(position)
        // Every adapter item is assumed to be a BaseScreen, and any other fragment fails this
        // cast.
        setTitle((screen as BaseScreen).getScreenTitleId())
        // The back button is shown on the news page only while it is on its detail child page,
        // read from NewsRootFragment's shared state.
        if (screen is NewsRootFragment &&
                NewsRootFragment.currentPageId == NewsRootFragment.DETAIL_PAGE_ID) {
            showToolbarBackButton(true)
        } else {
            hideToolbarBackButton(true)
        }
        // Any page change folds the HUD away, closing history first if it is open.
        tryToCollapseRadioHUD()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Checks that some activity can handle the intent before launching it, and shows a toast
     * instead of throwing when none can.
     */
    fun startActivityIfPossible(intent: Intent) {
        if (intent.resolveActivity(this@ScreenActivity.packageManager) != null) {
            stopServiceShutdown()
            startActivity(intent)
        } else {
            Toast.makeText(this@ScreenActivity, R.string.activity_contact_cannot_resolve_package_error,
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Folds the HUD in a safe order. Because hideRadioHud refuses while history is open, history
     * is collapsed first and the hide waits 500 ms, the length of that collapse animation.
     */
    private fun tryToCollapseRadioHUD() {
        if (mIsRadioHudInitialized) {
            if (!mIsSongHistoryCollapsed) {
                collapseHistoryHud(false)
                // The delay matches the 500 ms history animation, so mIsSongHistoryCollapsed is
                // already true when hideRadioHud runs.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        hideRadioHud(false)
                    }
                }, 500)
            } else {
                hideRadioHud(false)
            }
        }
    }

    /**
     * Gives the current page's nested fragments the first chance to handle Back when the page
     * implements HardwareButtons.
     */
    override fun onBackPressed() {
        val fragmentLoaded: BaseScreen? = mScreenAdapter.getCurrentFragment()

        if (fragmentLoaded is HardwareButtons) {
            // A successful pop means a detail page was left, so the back button is hidden. An
            // empty child stack falls back to the default behaviour.
            if ((fragmentLoaded as Fragment).childFragmentManager.popBackStackImmediate()) {
                hideToolbarBackButton(true)
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Called on service connect, but this screen does no extra update there.
     */
    override fun notifyViewWithUpdates(updateCover: Boolean) {}
}
