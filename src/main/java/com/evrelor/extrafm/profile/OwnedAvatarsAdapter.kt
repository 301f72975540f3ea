/*
 * Shows the avatars held by ExtraDataService in a RecyclerView and reports a tapped avatar's id to
 * the profile presenter. The adapter keeps no copy of the list: getItemCount and onBindViewHolder
 * both read mExtraDataService.avatars when called, so the count and the bound item come from the
 * same live list. Each holder loads its image from a bundled drawable or from a remote URL, then
 * makes that image the click target.
 */
package com.evrelor.extrafm.profile

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.getDrawableResourceId
import com.evrelor.extrafm.extensions.glideLoadLocal
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.shop.model.AvatarDto

class OwnedAvatarsAdapter(
        private val mExtraDataService:ExtraDataService,
        private val presenter: UserProfilePresenter?)
    : RecyclerView.Adapter<OwnedAvatarsAdapter.OwnedAvatarHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OwnedAvatarHolder {
        val inflatedView = parent.inflate(R.layout.item_sticker)
        return OwnedAvatarHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return mExtraDataService.avatars.count()
    }

    override fun onBindViewHolder(holder: OwnedAvatarHolder, position: Int) {
        val avatar = mExtraDataService.avatars[position]
        holder.bindAvatar(avatar)
    }

    /**
     * Inner so that the click handler can reach the outer adapter's presenter.
     */
    inner class OwnedAvatarHolder(private val mView: View)
        : RecyclerView.ViewHolder(mView), View.OnClickListener{

        /**
         * Assigned on every bind before the click listener is attached, so onClick always sees the
         * avatar this reused holder currently shows.
         */
        private lateinit var mAvatar:AvatarDto

        fun bindAvatar(avatar: AvatarDto){
            mAvatar = avatar

            // urls starting with "img" refer to bundled drawables
            if(avatar.url.startsWith("img")) {

                val drawableResourceId = mView.context
                        .getDrawableResourceId(avatar.url)

                mView.findViewById<ImageView>(R.id.imageViewSticker)
                        .glideLoadLocal(drawableResourceId)

            }else{
                mView.findViewById<ImageView>(R.id.imageViewSticker)
                        .glideLoadRemote(avatar.url)
            }
            mView.findViewById<ImageView>(R.id.imageViewSticker)
                    .setOnClickListener(this)
        }

        override fun onClick(v: View) {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            // With a null presenter a tap gives haptic feedback and nothing else.
            presenter?.avatarSelected(mAvatar.id)
        }
    }


}
