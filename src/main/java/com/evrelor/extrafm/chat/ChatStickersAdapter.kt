/*
 * Shows stickers in a RecyclerView. loadItems replaces the whole backing list and redraws every
 * row. Each row inflates item_sticker and loads the sticker's image from its url. A tap on a row
 * calls the constructor's callback with that sticker's id.
 */
package com.evrelor.extrafm.chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.shop.model.StickerDto

/**
 * The stickers that can be sent in the chat; a tap hands on the sticker's id.
 */
class ChatStickersAdapter(private val mItemClick: (Int) -> Unit) :
    RecyclerView.Adapter<ChatStickersAdapter.StickerHolder>() {

    /**
     * The adapter owns this list: loadItems copies the given elements into it, so later changes to
     * the caller's list do not show until loadItems runs again.
     */
    private val mStickers = ArrayList<StickerDto>()

    /**
     * Replaces the shown stickers with the given ones.
     */
    fun loadItems(stickers: List<StickerDto>) {
        mStickers.clear()
        mStickers.addAll(stickers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StickerHolder(parent.inflate(R.layout.item_sticker))

    override fun getItemCount() = mStickers.size

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        holder.bindSticker(mStickers[position])
    }

    inner class StickerHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {

        fun bindSticker(sticker: StickerDto) {
            mView.findViewById<ImageView>(R.id.imageViewSticker).glideLoadRemote(sticker.url)
            // The listener is set again on each bind, so a recycled row always reports the id of
            // the sticker it now shows.
            mView.setOnClickListener { mItemClick(sticker.id) }
        }
    }
}
