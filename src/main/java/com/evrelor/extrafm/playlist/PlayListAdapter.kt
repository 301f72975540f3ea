/*
 * Lists playlist songs in a RecyclerView and limits how many songs per artist can be picked.
 * addAll fills the list and counts purchased songs per artist in purchasedSongsByArtist. Each bind
 * reads that count to decide whether the row reacts to taps and which of three looks it gets:
 * purchased, disabled or default. updateItem raises the count when a song's purchased flag changes
 * and then redraws all rows. flashData resets both the list and the counts.
 */
package com.evrelor.extrafm.playlist

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadLocal
import com.evrelor.extrafm.extensions.glideLoadRemoteWithCircleCrop
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.extensions.recolor
import com.evrelor.extrafm.services.network.model.PlayListDto

/**
 * Cap on purchased songs per artist. Once an artist's count reaches this value, that artist's rows
 * stop reacting to taps.
 */
private const val MAX_ALLOWED_SONGS_FROM_SAME_AUTHOR_THAT_CAN_BE_PURCHASED = 2

/**
 * itemClick receives the song when an available row or its add button is tapped.
 */
class PlayListAdapter(private val itemClick: (item: PlayListDto) -> Unit)
    : RecyclerView.Adapter<PlayListAdapter.TopListHolder>() {

    private val mPlayList = mutableListOf<PlayListDto>()
    /**
     * Public and mutable, and addAll never resets it, so counts from an earlier load add up unless
     * flashData runs first.
     */
    val purchasedSongsByArtist = mutableMapOf<String, Int>()

    inner class TopListHolder(private val mView: View,
                              private val mItemClick: (item: PlayListDto) -> Unit) : RecyclerView.ViewHolder(mView) {

        fun bindTopList(playListEntry: PlayListDto) {
            val textSongAuthor = mView.findViewById<TextView>(R.id.textViewSongAuthor)
            textSongAuthor.text = playListEntry.artist
            val textSongName = mView.findViewById<TextView>(R.id.textViewSongName)
            textSongName.text = playListEntry.title
            val imageViewSongCover = mView.findViewById<ImageView>(R.id.imageViewSongCover)
            imageViewSongCover.glideLoadRemoteWithCircleCrop(playListEntry.cover_url)

            // An artist that addAll never saw counts as 0. Example: with the cap of 2, an artist
            // with 1 purchase gives 1 < 2, so the row is available; with 2 purchases it is not.
            val purchasedSongsOfArtist: Int = purchasedSongsByArtist[playListEntry.artist] ?: 0
            val isSongAvailable = purchasedSongsOfArtist < MAX_ALLOWED_SONGS_FROM_SAME_AUTHOR_THAT_CAN_BE_PURCHASED

            // The row forwards the click, with a haptic tap, only while the song is available;
            // otherwise taps are ignored.
            mView.setOnClickListener {
                if (isSongAvailable) {
                    it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    mItemClick.invoke(playListEntry)
                }
            }

            // Uses the same guard as the row click, so the add button also respects the per-artist
            // cap.
            mView.findViewById<ImageButton>(R.id.buttonTopListAdd).setOnClickListener {
                if (isSongAvailable) {
                    it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    mItemClick.invoke(playListEntry)
                }
            }
            // state: user purchased this song
            if (playListEntry.is_purchased) {
                // The purchased check comes first, so a purchased song keeps its gold look even
                // when its artist has reached the cap. Each branch sets every view, since a
                // recycled holder keeps the look of its previous row.
                mView.findViewById<View>(R.id.songUnusableOverlay).visibility = View.GONE
                mView.findViewById<TextView>(R.id.textViewPurchasedLabel).visibility = View.VISIBLE
                textSongAuthor.recolor(R.color.colorTextLightOpacity)
                textSongName.recolor(R.color.colorTextLightOpacity)
                mView.findViewById<ImageView>(R.id.imageViewTopListIconCircle).glideLoadLocal(R.drawable.shape_circle_gold)
                mView.findViewById<ImageView>(R.id.imageViewTopListIcon).glideLoadLocal(R.drawable.ic_playlist_button_purchased)
                // state: disabled
            } else if (!isSongAvailable) {
                mView.findViewById<View>(R.id.songUnusableOverlay).visibility = View.VISIBLE
                mView.findViewById<TextView>(R.id.textViewPurchasedLabel).visibility = View.GONE
                textSongAuthor.recolor(R.color.colorTextPrimaryLight)
                textSongName.recolor(R.color.colorTextPrimaryLight)
                mView.findViewById<ImageView>(R.id.imageViewTopListIconCircle).glideLoadLocal(R.drawable.shape_circle_white)
                mView.findViewById<ImageView>(R.id.imageViewTopListIcon).glideLoadLocal(R.drawable.ic_playlist_button_can_purchase)
                // state: default
            } else {
                mView.findViewById<View>(R.id.songUnusableOverlay).visibility = View.GONE
                mView.findViewById<TextView>(R.id.textViewPurchasedLabel).visibility = View.GONE
                textSongAuthor.recolor(R.color.colorTextPrimaryLight)
                textSongName.recolor(R.color.colorTextPrimaryLight)
                mView.findViewById<ImageView>(R.id.imageViewTopListIconCircle).glideLoadLocal(R.drawable.shape_circle_white)
                mView.findViewById<ImageView>(R.id.imageViewTopListIcon).glideLoadLocal(R.drawable.ic_playlist_button_can_purchase)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopListHolder {
        return TopListHolder(parent.inflate(R.layout.item_top_list), itemClick)
    }

    override fun getItemCount() = mPlayList.size

    override fun onBindViewHolder(holder: TopListHolder, position: Int) {
        holder.bindTopList(mPlayList[position])
    }

    /**
     * Replaces the rows but only adds to the artist counts: a missing artist gets 0, and each
     * purchased song adds 1. Example: two purchased songs by one artist give it 2, so that
     * artist's other rows render disabled.
     */
    fun addAll(songEntries: List<PlayListDto>) {
        mPlayList.clear()
        mPlayList.addAll(songEntries)
        // refresh the songs counter by author
        songEntries.forEach {
            if (!purchasedSongsByArtist.containsKey(it.artist)) {
                purchasedSongsByArtist[it.artist] = 0
            }
            if (it.is_purchased) {
                purchasedSongsByArtist[it.artist] = (purchasedSongsByArtist[it.artist] ?: 0) + 1
            }
        }
        notifyDataSetChanged()
    }

    fun flashData() {
        purchasedSongsByArtist.clear()
        mPlayList.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the position and song for the given id, or null when no song matches or more than
     * one does.
     */
    fun getSongWithIndexBy(songId: Int): Pair<Int, PlayListDto>? {
        return mPlayList.withIndex().filter { it.value.id == songId }.map { Pair(it.index, it.value) }.singleOrNull()
    }

    fun updateItem(songIndex: Int, updatedSong: PlayListDto) {
        // When the purchased flag differs from the stored row, the artist's count goes up by 1 and
        // every row is redrawn, because that artist's other rows may now reach the cap. Otherwise
        // only this row is refreshed. songIndex must be a valid position.
        val isNeedToRefresh = if(mPlayList[songIndex].is_purchased != updatedSong.is_purchased) {
            purchasedSongsByArtist[updatedSong.artist] = (purchasedSongsByArtist[updatedSong.artist] ?: 0) + 1
            true
        } else false
        // The row is replaced only after the comparison, which needs the old flag.
        mPlayList[songIndex] = updatedSong
        if (isNeedToRefresh) {
            notifyDataSetChanged()
        } else {
            notifyItemChanged(songIndex)
        }
    }

    /**
     * Copies every purchased row with the flag turned off and refreshes each one, but leaves
     * purchasedSongsByArtist unchanged, so availability still follows the old counts.
     */
    fun clearPurchasedLabels() {
        mPlayList.withIndex().filter {
            it.value.is_purchased
        }.forEach {
            mPlayList[it.index] = it.value.copy(is_purchased = false)
            notifyItemChanged(it.index)
        }
    }
}
