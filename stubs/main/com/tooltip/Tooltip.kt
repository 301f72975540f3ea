// Stand-in for the com.tooltip library (not served): a small working tooltip with the members the
// app calls. It shows its text in a rounded bubble above or below its anchor, in a PopupWindow
// that a tap closes when cancelable.
package com.tooltip

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class Tooltip private constructor(private val mBuilder: Builder) {

    private val mPopup: PopupWindow

    init {
        val anchor = mBuilder.anchor
        val res = anchor.resources
        val text = TextView(anchor.context).apply {
            setText(mBuilder.textId)
            setTextColor(mBuilder.textColor)
            // The arrow height only pads the text and the arrow width is never read, so no arrow
            // is drawn, unlike the library, whose bubble points an arrow at its anchor.
            val padding = res.getDimensionPixelSize(mBuilder.arrowHeightId)
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(mBuilder.backgroundColor)
                cornerRadius = res.getDimension(mBuilder.cornerRadiusId)
            }
        }
        mPopup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mPopup.isOutsideTouchable = mBuilder.cancelable
        if (mBuilder.cancelable) text.setOnClickListener { dismiss() }
    }

    fun show() {
        val anchor = mBuilder.anchor
        val content = mPopup.contentView
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val yOffset = if (mBuilder.gravity == Gravity.TOP) -(anchor.height + content.measuredHeight) else 0
        mPopup.showAsDropDown(anchor, 0, yOffset)
    }

    fun dismiss() {
        mPopup.dismiss()
    }

    class Builder(internal val anchor: View) {
        internal var textId = 0
        internal var textColor = 0
        internal var backgroundColor = 0
        internal var gravity = Gravity.BOTTOM
        internal var arrowHeightId = 0
        internal var arrowWidthId = 0
        internal var cancelable = false
        internal var cornerRadiusId = 0

        fun setText(resId: Int) = apply { textId = resId }
        fun setTextColor(color: Int) = apply { textColor = color }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setGravity(gravity: Int) = apply { this.gravity = gravity }
        fun setArrowHeight(resId: Int) = apply { arrowHeightId = resId }
        fun setArrowWidth(resId: Int) = apply { arrowWidthId = resId }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCornerRadius(resId: Int) = apply { cornerRadiusId = resId }
        fun build() = Tooltip(this)
    }
}
