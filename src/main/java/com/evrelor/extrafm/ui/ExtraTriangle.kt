/*
 * Draws a filled, rounded triangle that spans the view's full width and height. The fill colour is
 * read once, at construction, from the triangleColor styled attribute and kept in one paint. Every
 * draw rebuilds the outline from the current width and height, so the shape scales with the view's
 * size.
 */
package com.evrelor.extrafm.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.evrelor.extrafm.R

class ExtraTriangle : View {
    /**
     * Paint shared by all draws, so its colour and anti-alias flag are set only once, during
     * construction.
     */
    private val mWidgetPaint: Paint = Paint()

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        extractAttributes(context, attrs)
    }

    private fun extractAttributes(context: Context, attrs: AttributeSet?) {
        val array = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ExtraTriangle, 0, 0
        )
        try {
            // White is used when the attribute is absent.
            mWidgetPaint.color = array.getColor(R.styleable.ExtraTriangle_triangleColor, Color.WHITE)
            // Anti-aliasing smooths the curved edges of the outline.
            mWidgetPaint.isAntiAlias = true
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val path = Path()
        path.moveTo(0f, height.toFloat())
        path.lineTo(width * 0.5f, 0f)
        path.lineTo(width.toFloat(), height.toFloat())
        path.close()
        // Rounded triangle outline built from two cubic curves meeting near the top centre
        val path2 = Path()
        path2.moveTo(0f, height.toFloat())
        // The two curves meet at 29% of the height, so for a 100x100 view the outline runs (0,100)
        // to (50,29) to (100,100). Closing the path then draws the flat base edge.
        path2.cubicTo(width * 0.166f, height * 0.9f, width * 0.33f, height * 0.3f, width * 0.5f, height * 0.29f)
        path2.cubicTo(width * 0.66f, height * 0.3f, width * 0.83f, height * 0.9f, width.toFloat(), height.toFloat())
        path2.close()
        canvas?.drawPath(path2, mWidgetPaint)
    }
}
