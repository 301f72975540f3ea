/*
 * Renders the playlist's letter index as a column of tappable letters. Each tap plays a
 * keyboard-tap haptic and passes the tapped entry to the callback given at construction, and
 * addAll replaces the whole list and redraws it.
 */
package com.evrelor.extrafm.playlist

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.playlist.model.PlaylistIndexDTO

class PlayListIndexAdapter(private val itemClick: (PlaylistIndexDTO) -> Unit) :
    RecyclerView.Adapter<PlayListIndexAdapter.TopListIndexHolder>() {

    /**
     * Owned by the adapter; addAll copies entries into it, so later changes to the caller's list
     * do not show here.
     */
    private val playListIndex = ArrayList<PlaylistIndexDTO>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopListIndexHolder {
        val v = parent.inflate(R.layout.item_top_list_index)
        return TopListIndexHolder(v, itemClick)
    }

    fun addAll(songIndexList: List<PlaylistIndexDTO>) {
        this.playListIndex.clear()
        this.playListIndex.addAll(songIndexList)
        // Full refresh rather than per-item notices, since the whole list has just been replaced.
        notifyDataSetChanged()
    }

    override fun getItemCount() = playListIndex.size

    override fun onBindViewHolder(holder: TopListIndexHolder, position: Int) {
        holder.bindTopList(playListIndex[position])
    }

    inner class TopListIndexHolder(private val mView: View, val mItemClick: (PlaylistIndexDTO) -> Unit) :
        RecyclerView.ViewHolder(mView) {

        fun bindTopList(playListEntryIndex: PlaylistIndexDTO) {
            mView.findViewById<TextView>(R.id.textSongIndex).let {
                it.text = playListEntryIndex.startLetter.toString()
            }

            // The listener is reset on every bind, so a recycled row always reports the entry it
            // currently shows.
            mView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                mItemClick(playListEntryIndex)
            }
        }
    }
}
