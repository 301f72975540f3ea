/*
 * Turns the chat messages held by the data service into recycler rows, shown as text or as sticker
 * bubbles, with a different style for the logged-in user's own messages. onCreateViewHolder reads
 * dimension resources into adapter fields, and the inner holder reads those fields while binding.
 * Binding therefore relies on at least one holder having been created first. Each bind sets
 * visibility, colours, bubble drawable and guideline in both sender branches, because recycled
 * rows keep the previous message's state.
 */
package com.evrelor.extrafm.chat

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evrelor.extrafm.R
import com.evrelor.extrafm.extensions.drawableBackground
import com.evrelor.extrafm.extensions.glideLoadRemote
import com.evrelor.extrafm.extensions.glideLoadRemoteWithCircleCrop
import com.evrelor.extrafm.extensions.inflate
import com.evrelor.extrafm.extensions.recolor
import com.evrelor.extrafm.root.Constants
import com.evrelor.extrafm.root.ExtraApp
import com.evrelor.extrafm.services.ExtraDataService
import com.evrelor.extrafm.services.network.model.ChatMessageDto
import com.evrelor.extrafm.util.DateConverter
import kotlinx.android.synthetic.main.item_chat_message.view.*

class ChatMessageAdapter(private val mExtraDataService: ExtraDataService) : RecyclerView.Adapter<ChatMessageAdapter.ChatMessageHolder>() {

    // Target sticker height in pixels. It stays 0 until the first holder is created, and the
    // sticker width calculation divides by it.
    private var mImageHeight: Float = 0F
    // guideEnd in pixels for rows from other users.
    private var mGuidelineDistanceEveryone: Float = 0F
    // guideEnd for the user's own rows, one portrait width smaller than for others. For example,
    // 64px minus 40px gives 24px.
    private var mGuidelineDistanceMe: Float = 0F

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageHolder {
        val messageView = parent.inflate(R.layout.item_chat_message)
        // Computed only for the first holder created, because the dimension is the same for every
        // row. getDimension already gives pixels.
        if (mImageHeight == 0F) {
            mImageHeight =
                messageView.resources.getDimension(R.dimen.chat_connecting_layout_height)
        }
        // Unlike mImageHeight, this is recalculated on every holder creation, though the result is
        // the same each time.
        mGuidelineDistanceEveryone =
            parent.context.resources.getDimension(R.dimen.item_chat_guideline_distance)
        mGuidelineDistanceMe =
            mGuidelineDistanceEveryone -
                    parent.context.resources.getDimension(R.dimen.item_chat_sender_image_size)
        return ChatMessageHolder(messageView)
    }

    override fun getItemCount(): Int {
        // The count reads the shared list directly, so that list must change only together with a
        // matching notify call to the adapter.
        return mExtraDataService.chatMessages.size
    }

    override fun onBindViewHolder(holder: ChatMessageHolder, position: Int) {
        holder.bindChatMessage(mExtraDataService.chatMessages[position])
    }

    inner class ChatMessageHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
        fun bindChatMessage(chatMessage: ChatMessageDto) {
            // Selects the sticker variant of the bubble drawable further down.
            var isSticker = false

            // A type_id that matches neither branch changes nothing here, so the row keeps the
            // content and visibility of the message it showed before.
            when (chatMessage.type_id) {
                Constants.TYPE_TEXT -> {
                    mView.imageViewSticker.visibility = View.GONE
                    mView.textViewContent.visibility = View.VISIBLE
                    mView.textViewContent.text = chatMessage.content
                    mView.chatBubble.visibility = View.VISIBLE

                    val layoutParams =
                        mView.textViewDate.layoutParams as LinearLayout.LayoutParams
                    layoutParams.gravity = Gravity.START
                }

                Constants.TYPE_STICKER -> {
                    isSticker = true
                    // content holds the sticker id as decimal text, and toInt throws if it is not
                    // numeric. singleOrNull returns null when no sticker, or more than one, has
                    // that id, and the code then falls back to showing the raw content.
                    val sticker =
                        ExtraDataService.stickers.singleOrNull { it.id == chatMessage.content.toInt() }
                    if (sticker == null) {
                        mView.textViewContent.visibility = View.VISIBLE
                        mView.textViewContent.text = chatMessage.content
                        mView.imageViewSticker.visibility = View.GONE
                    }
                    else {
                        mView.textViewContent.visibility = View.GONE
                        mView.imageViewSticker.visibility = View.VISIBLE
                        // Scale the sticker width so that its height matches mImageHeight
                        val width = (sticker.width / (sticker.height / mImageHeight)).toInt()
                        mView.imageViewSticker.layoutParams.width = width
                        mView.imageViewSticker.glideLoadRemote(sticker.url)
                    }

                    // This check uses ExtraDataService.user, while the styling below uses the
                    // shared-preferences id. Own stickers and dates align to the end, others to
                    // the start.
                    if (chatMessage.user_id == ExtraDataService.user.userId.toInt()) {
                        (mView.textContainer
                            .messageContentContainer
                            .imageViewSticker.layoutParams as LinearLayout.LayoutParams).gravity =
                            Gravity.END
                        (mView.textViewDate.layoutParams as LinearLayout.LayoutParams).gravity =
                            Gravity.END
                    }
                    else {
                        (mView.textContainer
                            .messageContentContainer
                            .imageViewSticker.layoutParams as LinearLayout.LayoutParams).gravity =
                            Gravity.START
                        (mView.textViewDate.layoutParams as LinearLayout.LayoutParams).gravity =
                            Gravity.START
                    }
                }
            }

            // Own messages hide the sender name and portrait and point the arrow right. Other
            // users' messages show both and point the arrow left.
            if (chatMessage.user_id == ExtraApp.sharedPrefs.loggedInUserId.toInt()) {
                mView.textSender.visibility = View.GONE
                // INVISIBLE keeps these views' space in the layout, unlike GONE.
                mView.leftArrow.visibility = View.INVISIBLE
                mView.imageViewSenderPortrait.visibility = View.INVISIBLE
                mView.rightArrow.visibility = View.VISIBLE
                mView.textViewContent.recolor(R.color.colorTextPrimaryLight)
                mView.textViewDate.recolor(R.color.colorTextPrimaryLight)
                mView.chatBubble.drawableBackground(
                    if (isSticker) R.drawable.shape_chat_bubble_me_sticker
                    else R.drawable.shape_chat_bubble_me
                )

                val guidelineLayoutParams =
                    mView.guidelineMyAvatarReplacement.layoutParams as ConstraintLayout.LayoutParams
                // guideEnd takes whole pixels, so the float is truncated.
                guidelineLayoutParams.guideEnd = mGuidelineDistanceMe.toInt()
                // Reassigning the params makes the view apply the new guideEnd.
                mView.guidelineMyAvatarReplacement.layoutParams = guidelineLayoutParams
            }
            else {
                mView.textSender.visibility = View.VISIBLE
                mView.leftArrow.visibility = View.VISIBLE
                mView.rightArrow.visibility = View.INVISIBLE
                mView.textViewContent.recolor(R.color.colorAppBackground)
                mView.textViewDate.recolor(R.color.colorPrimary)
                mView.imageViewSenderPortrait.visibility = View.VISIBLE
                // The portrait is loaded only for other users, as a circle crop of the avatar's
                // full URL.
                mView.imageViewSenderPortrait.glideLoadRemoteWithCircleCrop(chatMessage.user.avatar.full_url)
                mView.chatBubble.drawableBackground(
                    if (isSticker) R.drawable.shape_chat_bubble_everyone_sticker
                    else R.drawable.shape_chat_bubble_everyone
                )

                val guidelineLayoutParams =
                    mView.guidelineMyAvatarReplacement.layoutParams as ConstraintLayout.LayoutParams
                guidelineLayoutParams.guideEnd = mGuidelineDistanceEveryone.toInt()
                mView.guidelineMyAvatarReplacement.layoutParams = guidelineLayoutParams
            }

            // The nickname is set on every row, even when textSender is hidden.
            mView.textSender.text = chatMessage.user.nickname
            mView.textViewDate.text = DateConverter.getHRConvertedDate(chatMessage.created_at)
        }
    }

}
