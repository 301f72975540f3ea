/*
 * Shows the playlist as a scrolling list next to a letter index column, and keeps both in step
 * with local broadcasts. A view model supplies the song list; each new list refills the song
 * adapter and rebuilds the index, and tapping an index entry scrolls the song list to that
 * letter's first song. Tapping a song turns on the spinner and broadcasts the song's details,
 * purchase broadcasts mark rows as purchased, and visibility broadcasts toggle a disabling
 * overlay. The receivers live from onViewCreated to onDestroyView because their handlers reach
 * into the view.
 */
package com.evrelor.extrafm.playlist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.sendIntent
import com.evrelor.extrafm.playlist.contract.PlayListView
import com.evrelor.extrafm.playlist.model.PlaylistIndexDTO
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.PlayListDto

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

/**
 * Marks the index entry that always sits at position 0, so the index can always jump back to the
 * top even if no artist starts with a letter.
 */
private const val ZERO_INDEX_SIGN = '#'

class PlayListFragment : Fragment(), PlayListView {
    private lateinit var mPlayListViewModel: PlayListViewModel
    /**
     * Song tap handler: the spinner turned on here is turned off in onStop, and the broadcast
     * carries id, artist, title, price and purchase flag so a receiver need not look the song up
     * again.
     */
    private val mTopListAdapter = PlayListAdapter {
        mPlayListViewModel.showLoading()

        ExtraApp.broadcastManager.sendIntent(Intent(ExtraDataService.INTENT_FILTER_CLICKED_PLAYLIST_ENTRY).apply {
            putExtra(ExtraDataService.EXTRA_SONG_ID, it.id)
            putExtra(ExtraDataService.EXTRA_SONG_AUTHOR, it.artist)
            putExtra(ExtraDataService.EXTRA_SONG_TITLE, it.title)
            putExtra(ExtraDataService.EXTRA_SONG_PRICE, it.price)
            putExtra(ExtraDataService.EXTRA_SONG_PURCHASED, it.is_purchased)
        })
    }

    /**
     * Scrolls the song list, not the index, to the first song of the tapped letter; songIndex is a
     * position in the list passed to updatePlaylistIndex.
     */
    private val playlistIndexAdapter = PlayListIndexAdapter {
        this.requireView().findViewById<RecyclerView>(R.id.recyclerViewTopList)?.smoothScrollToPosition(it.songIndex)
    }

    /**
     * Clears a spinner left on by a song tap, so coming back to the screen does not show a stale
     * loading state.
     */
    override fun onStop() {
        super.onStop()
        mPlayListViewModel.hideLoading()
    }

    override fun allowBackPressed() = true

    override fun getScreenId() = Constants.SCREEN_TOP_LIST

    override fun getScreenTitleId() = R.string.screen_title_top_list

    private val mSongPurchaseListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra becomes -1 and is looked up like any id; only a non-null (position,
            // song) pair leads to an update.
            val purchasedSongId = intent.extras?.getInt(ExtraDataService.EXTRA_SONG_ID) ?: -1
            val songWithIndex = mTopListAdapter.getSongWithIndexBy(purchasedSongId)
            songWithIndex?.let {
                mTopListAdapter.updateItem(it.first, it.second.copy(is_purchased = true))
            }
        }
    }

    private val mMultipleSongsPurchasesListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val purchasedSongIds = intent.extras?.getIntArray(ExtraDataService.EXTRA_SONG_IDS)

            // A null or empty id array is taken as nothing purchased and clears every purchased
            // label instead of keeping the old ones.
            if (purchasedSongIds == null || purchasedSongIds.isEmpty()) {
                mTopListAdapter.clearPurchasedLabels()
            } else {
                for (id in purchasedSongIds) {
                    val currentSongWithIndex = mTopListAdapter.getSongWithIndexBy(id)
                    // Skips ids not in the current list and songs already marked, so only real
                    // changes reach updateItem.
                    if (currentSongWithIndex != null && !currentSongWithIndex.second.is_purchased) {
                        mTopListAdapter.updateItem(
                            currentSongWithIndex.first,
                            currentSongWithIndex.second.copy(is_purchased = true)
                        )
                    }
                }
            }
        }
    }

    private val mPlaylistVisibilityChangedListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as false, so the overlay is shown.
            if (intent.extras?.getBoolean(ExtraDataService.EXTRA_PLAYLIST_VISIBLE) == true) {
                hidePlaylistDisableOverlay()
            } else {
                showPlaylistDisableOverlay()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPlayListViewModel = ViewModelProviders.of(this).get(PlayListViewModel::class.java)
        mPlayListViewModel.mPlaylist.observe(this, Observer<List<PlayListDto>> { playListDto ->
            val isEmpty = playListDto.isNullOrEmpty()
            toggleNoDataView(isEmpty)
            if (!isEmpty) {
                mTopListAdapter.flashData()
            }
            playListDto?.let {
                mTopListAdapter.addAll(it)
                updatePlaylistIndex(it)
            }
        })

        mPlayListViewModel.playlistProgressVisibility.observe(this, Observer { visibility ->
            this@PlayListFragment.requireView().findViewById<ProgressBar>(R.id.playlistProgressBar)?.visibility =
                visibility
        })
    }

    private fun updatePlaylistIndex(playlistData: List<PlayListDto>) {
        val playlistIndex = ArrayList<PlaylistIndexDTO>()
        // Starting from '#' means a first artist that begins with '#' adds no second '#' entry.
        var lastFirstChar: Char? = ZERO_INDEX_SIGN
        playlistIndex.add(PlaylistIndexDTO(songIndex = 0, startLetter = ZERO_INDEX_SIGN))

        for ((i, song) in playlistData.withIndex()) {
            // A song whose artist is null or empty adds no entry and leaves lastFirstChar
            // unchanged.
            try {
                val firstChar = song.artist!!.toCharArray().firstOrNull()

                if (firstChar != null && firstChar != lastFirstChar) {
                    lastFirstChar = firstChar
                    playlistIndex.add(PlaylistIndexDTO(songIndex = i, startLetter = firstChar))
                }
            } catch (e: Throwable) {
            }
        }

        Log.d("žžž", "total index size ${playlistData.size}")
        // The index adapter replaces its whole list, so each playlist update rebuilds the index
        // from scratch.
        playlistIndexAdapter.addAll(playlistIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_play_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the overlay from the current online state; after that, the visibility receiver
        // registered below keeps it up to date.
        setupXFire()

        // Registered here and unregistered in onDestroyView, so handlers that call requireView
        // only run while a view exists.
        ExtraApp.broadcastManager.registerReceiver(mSongPurchaseListener, IntentFilter(ExtraDataService.INTENT_FILTER_SONG_PURCHASED))
        ExtraApp.broadcastManager.registerReceiver(
            mMultipleSongsPurchasesListener, IntentFilter(
                ExtraDataService.INTENT_FILTER_MULTIPLE_SONGS_PURCHASED
            )
        )
        ExtraApp.broadcastManager.registerReceiver(
            mPlaylistVisibilityChangedListener, IntentFilter(
                ExtraDataService.INTENT_PLAYLIST_VISIBILITY_CHANGED
            )
        )

        setupRecyclerView()
    }

    private fun setupXFire() {
        this.requireView().findViewById<ImageView>(R.id.imageXfireOfflineLogo)
            ?.let {
                Glide.with(this)
                    .load(R.drawable.img_extra_app_logo)
                    .into(it)
            }

        if (XfireState.isOnline) {
            hidePlaylistDisableOverlay()
        } else {
            showPlaylistDisableOverlay()
        }
    }

    /**
     * Unregisters before super.onDestroyView, mirroring onViewCreated; a recreated view registers
     * the receivers again.
     */
    override fun onDestroyView() {
        ExtraApp.broadcastManager.unregisterReceiver(mSongPurchaseListener)
        ExtraApp.broadcastManager.unregisterReceiver(mMultipleSongsPurchasesListener)
        ExtraApp.broadcastManager.unregisterReceiver(mPlaylistVisibilityChangedListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list refreshes each time the screen returns to the
        // foreground.
        mPlayListViewModel.loadData()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTopList).let {
            it.layoutManager = LinearLayoutManager(context)
            it.setHasFixedSize(true)
            it.itemAnimator = DefaultItemAnimator()
            it.adapter = mTopListAdapter
        }

        // The overscroll bounce is attached to the song list only, not the index column.
        OverScrollDecoratorHelper.setUpOverScroll(
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTopList),
            OverScrollDecoratorHelper.ORIENTATION_VERTICAL
        )

        // The index column is a separate vertical list fed by playlistIndexAdapter.
        requireView().findViewById<RecyclerView>(R.id.playlistIndex).let {
            it.layoutManager = LinearLayoutManager(context)
            it.setHasFixedSize(true)
            it.itemAnimator = DefaultItemAnimator()
            it.adapter = playlistIndexAdapter
        }
    }

    override fun toggleNoDataView(show: Boolean) {
        // Posts to the UI thread so callers of this PlayListView method need not be on it; nothing
        // happens if the fragment has no activity.
        activity?.runOnUiThread {
            this.requireView().findViewById<TextView>(R.id.textViewNoXfireItems)?.visibility =
                if (show) View.VISIBLE else View.GONE
        }
    }

    //region Hide/Show playlist disable overlay

    private fun showPlaylistDisableOverlay() {
        // The overlay, its message and the logo are shown together; hidePlaylistDisableOverlay
        // hides the same three views.
        requireView().findViewById<View>(R.id.viewPlaylistDisabledOverlay)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewNoTopList)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageXfireOfflineLogo)?.visibility = View.VISIBLE
    }

    private fun hidePlaylistDisableOverlay() {
        requireView().findViewById<View>(R.id.viewPlaylistDisabledOverlay)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewNoTopList)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageXfireOfflineLogo)?.visibility = View.GONE
    }

    //endregion
}
