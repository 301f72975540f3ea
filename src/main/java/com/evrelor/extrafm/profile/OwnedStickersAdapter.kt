/*
 * Lists the stickers held by ExtraDataService in a RecyclerView, using the same item layout as the
 * owned avatars. The count and the bound item are both read from mExtraDataService.stickers when
 * called, and the holders have no click handling.
 */
package com.evrelor.extrafm.profile

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.shop.model.StickerDto

class OwnedStickersAdapter(
        private val mExtraDataService:ExtraDataService)
    : RecyclerView.Adapter<OwnedStickersAdapter.OwnedStickerHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OwnedStickerHolder {
        val inflatedView = parent.inflate(R.layout.item_sticker)
        return OwnedStickerHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return mExtraDataService.stickers.count()
    }

    override fun onBindViewHolder(holder: OwnedStickerHolder, position: Int) {
        val sticker = mExtraDataService.stickers[position]
        holder.bindSticker(sticker)
    }

    inner class OwnedStickerHolder(private val mView: View)
        : RecyclerView.ViewHolder(mView){

        private var mSticker:StickerDto? = null

        fun bindSticker(sticker:StickerDto){
            mSticker = sticker
            // Unlike the avatar holder, this makes no "img" prefix check, so every sticker URL is
            // loaded as remote.
            mView.findViewById<ImageView>(R.id.imageViewSticker)
                    .glideLoadRemote(sticker.url)
        }
    }


}
