/*
 * Shows a list of songs in a RecyclerView, each row with author, title and a circle-cropped cover.
 * loadSongsToHistory replaces the whole backing list and redraws every row. onBindViewHolder then
 * passes the song at each position to its holder, which fills the row's views from
 * item_history_entry.
 */
package com.evrelor.extrafm.playlist

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadLocalWithCircleCrop
import com.evrelor.extrafm.extensions.glideLoadRemoteWithCircleCrop
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.SongDto

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryHolder>() {

    private val mHistorySongList = mutableListOf<SongDto>()

    inner class HistoryHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bindHistory(historySong: SongDto) {

            mView.findViewById<TextView>(R.id.textViewHistoryEntryAuthor).text = historySong.author
            mView.findViewById<TextView>(R.id.textViewHistoryEntryTitle).text = historySong.title

            // A cover_url equal to the shared default string is not fetched; the bundled
            // placeholder drawable is loaded instead, and any other value is loaded remotely.
            if (historySong.cover_url == ApiService.DEFAULT_SONG_COVER_STRING) {
                mView.findViewById<ImageView>(R.id.imageViewHistoryEntryCover).glideLoadLocalWithCircleCrop(R.drawable.img_song_cover_placeholder)
            } else {
                mView.findViewById<ImageView>(R.id.imageViewHistoryEntryCover).glideLoadRemoteWithCircleCrop(historySong.cover_url)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        val inflatedView = parent.inflate(R.layout.item_history_entry)
        return HistoryHolder(inflatedView)
    }

    override fun getItemCount() = mHistorySongList.size

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        holder.bindHistory(mHistorySongList[position])
    }

    /**
     * Copies the songs into the adapter's own list, so later changes to the caller's list itself
     * do not show up; an empty list empties the view.
     */
    fun loadSongsToHistory(songs: List<SongDto>) {
        mHistorySongList.clear()
        mHistorySongList.addAll(songs)
        notifyDataSetChanged()
    }
}
