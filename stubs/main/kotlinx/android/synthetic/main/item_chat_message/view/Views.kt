// Stand-in for the Kotlin Android Extensions accessors of item_chat_message.xml (the compiler plugin is
// served only for Kotlin 1.4 and older): each view of the layout by its id, over findViewById.
package kotlinx.android.synthetic.main.item_chat_message.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline

import com.evrelor.extrafm.R

val View.chatBubble: View get() = findViewById(R.id.chatBubble)
val View.guidelineMyAvatarReplacement: Guideline get() = findViewById(R.id.guidelineMyAvatarReplacement)
val View.imageViewSenderPortrait: ImageView get() = findViewById(R.id.imageViewSenderPortrait)
val View.imageViewSticker: ImageView get() = findViewById(R.id.imageViewSticker)
val View.leftArrow: View get() = findViewById(R.id.leftArrow)
val View.messageContentContainer: View get() = findViewById(R.id.messageContentContainer)
val View.rightArrow: View get() = findViewById(R.id.rightArrow)
val View.textContainer: View get() = findViewById(R.id.textContainer)
val View.textSender: TextView get() = findViewById(R.id.textSender)
val View.textViewContent: TextView get() = findViewById(R.id.textViewContent)
val View.textViewDate: TextView get() = findViewById(R.id.textViewDate)
