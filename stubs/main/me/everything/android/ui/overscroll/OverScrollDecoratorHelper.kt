// Stand-in for the overscroll-decor library (not served): a small working bounce. A drag past the
// start or the end of a list or scroll view moves the view with the finger, at a third of the
// distance, and it springs back when let go.
package me.everything.android.ui.overscroll

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

import androidx.recyclerview.widget.RecyclerView

object OverScrollDecoratorHelper {

    const val ORIENTATION_VERTICAL = 0

    @JvmStatic
    fun setUpOverScroll(recyclerView: RecyclerView, orientation: Int) {
        bounce(recyclerView, orientation == ORIENTATION_VERTICAL)
    }

    @JvmStatic
    fun setUpOverScroll(scrollView: ScrollView) {
        bounce(scrollView, true)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bounce(view: View, vertical: Boolean) {
        view.overScrollMode = View.OVER_SCROLL_NEVER
        var start = 0f
        view.setOnTouchListener { v, event ->
            val position = if (vertical) event.rawY else event.rawX
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> start = position
                MotionEvent.ACTION_MOVE -> {
                    val delta = position - start
                    val atEdge = if (vertical) !v.canScrollVertically(if (delta > 0) -1 else 1)
                                 else !v.canScrollHorizontally(if (delta > 0) -1 else 1)
                    val offset = if (atEdge) delta / 3 else 0f
                    if (vertical) v.translationY = offset else v.translationX = offset
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    v.animate().translationX(0f).translationY(0f).setDuration(200).start()
            }
            false
        }
    }
}
