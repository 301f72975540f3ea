/*
 * Draws a bottom navigation bar whose sections come from a menu resource named in XML attributes,
 * with a gradient-filled highlight that slides between sections. Construction reads colours, font
 * and menu, then init sets up paints and a touch listener. The first layout builds the arched
 * background, the clip region and the section width from the view size. Each draw paints the
 * background, the highlight path at mCurrentX, and the icons with their titles. Lifting a finger
 * maps its x to a section, notifies the NavigationListener and animates mCurrentX toward that
 * section, rebuilding the gradient each frame; only the selected index is saved and restored.
 */
package com.evrelor.extrafm.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.VectorDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu

import androidx.core.content.res.ResourcesCompat

import com.evrelor.extrafm.R
import com.evrelor.extrafm.root.Constants

class ExtraWidget : View {

    /**
     * Filled by extractAttributes before init runs; every menu item except the last becomes a
     * section, and the last one only supplies an alternate icon.
     */
    private lateinit var mMenu: Menu
    private var mWidgetBackgroundColor: Int = 0
    private var mWidgetIconColor: Int = 0
    private var mTypeFace: Typeface? = null

    private val mWidgetPaint: Paint = Paint()
    private val mIconPaint: Paint = Paint()
    private var mNavigationListener: NavigationListener? = null

    private var mClippedOutPath: Path? = null
    private lateinit var mWidgetFrame: Rect
    private var mWidgetPath: Path? = null
    /**
     * Zero-based section index, where -1 means nothing is selected and no highlight is drawn.
     */
    private var mSelectedSectionId = -1

    /**
     * Left edge, in pixels, of the highlight segment, which the animator moves; getSectionPath and
     * getGradientForPosition both read it.
     */
    private var mCurrentX: Int = 0
    private var mSegmentAnimator: ValueAnimator? = null
    /**
     * Right edge of the target section, as computed by setScrollerToX.
     */
    private var mScrollToX: Int = 0
    private var mSegmentWidth: Int = 0
    private val mSegmentPaint: Paint = Paint()

    /**
     * Five gradient colours spread evenly along the highlight, since the gradient gets no position
     * array.
     */
    private var mSegmentColorArray: IntArray = intArrayOf(0, 0, 0, 0, 0)

    /**
     * When false, the last menu item's icon is drawn in the third section's slot.
     */
    private var mIsXFireOn: Boolean = true

    val selectedItem: Int
        get() = mSelectedSectionId

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {

        // Order matters: init copies the colours and typeface read here into the paints.
        extractAttributes(context, attrs)
        init()

    }

    override fun onSaveInstanceState(): Parcelable? {
        // Wraps the superclass state and adds only the selected section index.
        val savedState = SavedState(super.onSaveInstanceState()!!)

        savedState.stateToSave = mSelectedSectionId

        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable?) {

        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
        } else {
            super.onRestoreInstanceState(state)
            super.onRestoreInstanceState(state.superState)

            // Only the index is restored; the highlight takes its position from it when the first
            // layout builds the paths.
            mSelectedSectionId = state.stateToSave
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val defaultHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            100f,
            resources.displayMetrics
        )

        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)
        var height = 0

        when (heightSpecMode) {
            MeasureSpec.AT_MOST -> {
                // With 100dp at a 2.0 density giving 200px and a 150px limit, the height is 150.
                height = Math.min(defaultHeight.toInt(), heightSpecSize)
            }
            MeasureSpec.UNSPECIFIED -> {
                height = defaultHeight.toInt()
            }
            MeasureSpec.EXACTLY -> {
                height = heightSpecSize
            }
        }

        setMeasuredDimension(widthMeasureSpec, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Geometry is built on the first layout only; later layouts reuse the same paths and
        // section width.
        if (mWidgetPath == null) {
            setupWidgetPaths(width, height)

        }
    }

    override fun onDraw(canvas: Canvas?) {

        if (canvas == null) {
            return
        }

        super.onDraw(canvas)

        mWidgetPath?.let {
            canvas.drawPath(it, mWidgetPaint)

            // We do nothing if mSelectedSectionId == -1
            if (mSelectedSectionId != -1) {
                // A new clipped path is built on every frame from the current mCurrentX.
                canvas.drawPath(getSectionPath(mSelectedSectionId), mSegmentPaint)
            }

            drawIcons(canvas, mMenu)
        }
    }

    fun setXFireState(isOn: Boolean) {
        // Redraws only when the state actually changes, which swaps the icon in the third slot.
        if (isOn != mIsXFireOn) {
            mIsXFireOn = isOn
            invalidate()
        }
    }

    fun selectItem(itemId: Int) {
        // Ignored before the first layout, because no section width exists yet; unlike a touch,
        // this does not notify the listener.
        if (mWidgetPath != null) {
            mSelectedSectionId = itemId
            moveSegmentToSection(itemId)
        }
    }

    fun setStartingItem(startSectionId: Int) {
        // With five menu items there are four sections, so indices 0 to 3 pass; only the index
        // changes, and no animation runs.
        val sectionCount = mMenu.size() - 1
        if (startSectionId < sectionCount) {
            mSelectedSectionId = startSectionId
            invalidate()
        }
    }

    fun setNavigationListener(navigationListener: NavigationListener) {
        this.mNavigationListener = navigationListener
    }

    fun removeNavigationListener() {
        this.mNavigationListener = null
    }

    private fun extractAttributes(context: Context, attrs: AttributeSet?) {
        // TODO: Add error checking & better error messages

        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ExtraWidget,
            0, 0
        )

        // The PopupMenu only supplies an empty Menu instance to inflate items into.
        val popupMenu = PopupMenu(context, null)
        mMenu = popupMenu.menu

        try {
            mWidgetBackgroundColor = attributes.getColor(
                R.styleable.ExtraWidget_barBackgroundColor,
                Color.DKGRAY
            )

            mWidgetIconColor = attributes.getColor(
                R.styleable.ExtraWidget_barIconColor,
                Color.WHITE
            )

            // The palette takes the gradient colour attributes in the order 5, 4, 1, 3, 2.
            mSegmentColorArray[0] = attributes.getColor(
                R.styleable.ExtraWidget_barGradientColor5,
                Color.DKGRAY
            )

            mSegmentColorArray[1] = attributes.getColor(
                R.styleable.ExtraWidget_barGradientColor4,
                Color.DKGRAY
            )

            mSegmentColorArray[2] = attributes.getColor(
                R.styleable.ExtraWidget_barGradientColor1,
                Color.DKGRAY
            )

            mSegmentColorArray[3] = attributes.getColor(
                R.styleable.ExtraWidget_barGradientColor3,
                Color.DKGRAY
            )

            mSegmentColorArray[4] = attributes.getColor(
                R.styleable.ExtraWidget_barGradientColor2,
                Color.DKGRAY
            )

            val menuId = attributes.getResourceId(
                R.styleable.ExtraWidget_barMenu,
                0
            )

            val typeFaceId = attributes.getResourceId(
                R.styleable.ExtraWidget_barFont,
                0
            )

            if (typeFaceId != 0) {
                // If the font fails to load, the error is logged, mTypeFace stays null, and the
                // paint keeps its default typeface.
                try {
                    mTypeFace = ResourcesCompat.getFont(context, typeFaceId)
                } catch (t: Throwable) {
                    Log.e("Font", "Could not load font")
                }
            }

            MenuInflater(context).inflate(menuId, mMenu)
        } finally {
            // Runs even if inflation throws, so the TypedArray is always returned.
            attributes.recycle()
        }
    }

    private fun init() {

        mWidgetPaint.color = mWidgetBackgroundColor
        mWidgetPaint.isAntiAlias = true

        mIconPaint.color = mWidgetIconColor
        mIconPaint.isAntiAlias = true
        mTypeFace?.let {
            mIconPaint.typeface = it
        }

        // Title text is 10sp, so it scales with the user's font size setting.
        mIconPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            10f,
            resources.displayMetrics
        )
        mIconPaint.textAlign = Paint.Align.CENTER

        setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only the release selects a section; returning true consumes every event, so the
                // view keeps getting the gesture until the finger lifts.
                if (event.action == MotionEvent.ACTION_UP) {
                    mSelectedSectionId =
                        getTouchSectionId(event, mMenu.size() - 1)

                    // The listener fires before the animation starts, with the new index already
                    // stored.
                    notifyNavigationListener()

                    moveSegmentToSection(mSelectedSectionId)
                }

                // TODO: if is dragging, move mSelectedSection to position
                return true
            }
        })
    }

    /**
     * Todo: Allow for configurable dimens/defaults
     */
    private fun setupWidgetPaths(w: Int, h: Int) {

        // A rectangular frame for use later
        mWidgetFrame = Rect(
            0,
            0,
            w,
            h
        )

        // Set up the widget background
        mWidgetPath = Path()
        // The background starts as the full view rectangle.
        mWidgetPath?.moveTo(0f, 0f)
        mWidgetPath?.lineTo(w.toFloat(), 0f)
        mWidgetPath?.lineTo(w.toFloat(), h.toFloat())
        mWidgetPath?.lineTo(0f, h.toFloat())
        mWidgetPath?.close()

        // Create a region to cut out of the widget background
        mClippedOutPath = Path()
        // With h = 100, the curve runs from (0,20) to (w,20) with its control point at (w/2,0), so
        // the curve's middle sits at y = 10.
        mClippedOutPath?.moveTo(0f, h * 0.2f)

        val cutOutBottom = h * 0.2f

        mClippedOutPath?.quadTo(
            mWidgetFrame.right * 0.5f,
            0f,
            mWidgetFrame.right.toFloat(),
            cutOutBottom
        )
        // Closing along the top edge gives the region above the curve; subtracting it leaves a
        // background whose top edge arches up to y = 10 in the middle and y = 20 at the sides.
        mClippedOutPath?.lineTo(mWidgetFrame.right.toFloat(), 0f)
        mClippedOutPath?.lineTo(mWidgetFrame.left.toFloat(), 0f)
        mClippedOutPath?.close()

        // How wide each part of the segmented control is
        // count - 1 excludes the last menu item, which only serves as an alternate icon
        mSegmentWidth = w / (mMenu.size() - 1)

        // Now cut the named clip out of the widget background
        mWidgetPath?.op(mClippedOutPath, Path.Op.DIFFERENCE)

        // Work out where the section path should "start"
        setScrollerToX(mSelectedSectionId)
        // The section width is w divided by the item count minus one; at w = 1000 with five items
        // that is 250. For section 2, mScrollToX is 750 and the left edge is 500. With no
        // selection, mCurrentX is -250, which is off screen.
        mCurrentX = mScrollToX - mSegmentWidth

        // Set up the animating segment path
        mSegmentPaint.isAntiAlias = true
        // Both arguments resolve to mCurrentX here, since getGradientForPosition also reads the
        // field.
        val gradient = getGradientForPosition(mCurrentX)
        mSegmentPaint.shader = gradient
    }

    /**
     * Todo: This only accounts for Vector Drawable icons
     */
    private fun drawIcons(canvas: Canvas?, itemIcons: Menu) {
        // Max - 1 here skips the last menu item, which is drawn in place of item 2 when XFire is off
        for (i in 0 until mMenu.size() - 1) {

            // Items whose icon is not a VectorDrawable are skipped entirely, including their
            // titles.
            if (itemIcons.getItem(i).icon is VectorDrawable) {

                canvas?.let {
                    val title = itemIcons.getItem(i).title
                    val w = itemIcons.getItem(i).icon.intrinsicWidth
                    val h = itemIcons.getItem(i).icon.intrinsicHeight

                    // With XFire off, the last menu item's icon replaces item 2
                    if (!mIsXFireOn && i == 2) {
                        // The replacement icon gets bounds from item 2's intrinsic size, not its
                        // own.
                        itemIcons.getItem(itemIcons.size() - 1).icon.bounds = Rect(
                            0, 0, w, h
                        )
                    } else {
                        itemIcons.getItem(i).icon.bounds = Rect(
                            0, 0, w, h
                        )
                    }

                    it.save()

                    // Centres the icon in its section: with width 250, i = 1 and a 24px icon, x =
                    // 250 + 125 - 12 = 363.
                    val xFromEdge = (mSegmentWidth * i) + ((mSegmentWidth * 0.5f) - (w * 0.5f))
                    val yFromEdge = (mWidgetFrame.height() * 0.5f) - (h * 0.5f)

                    it.translate(xFromEdge, yFromEdge)

                    // With XFire off, the last menu item's icon replaces item 2
                    if (!mIsXFireOn && i == 2) {
                        itemIcons.getItem(itemIcons.size() - 1).icon.draw(canvas)
                    } else {
                        itemIcons.getItem(i).icon.draw(canvas)
                    }

                    it.restore()

                    val x = (mSegmentWidth * i) + (mSegmentWidth * 0.5f)
                    // The title baseline sits one icon height below the vertical centre, so it
                    // falls under the icon.
                    val y = (mWidgetFrame.height() * 0.5f) + h

                    // The uppercase conversion uses the default locale.
                    it.drawText(title.toString().toUpperCase(), x, y, mIconPaint)
                }
            }
        }
    }

    /**
     * Calculates what section the MotionEvent falls into given the widget frame and number of
     * sections.
     *
     * @param evt Motion event to check
     * @param numberOfSections Number of sections the widget is split into
     */
    private fun getTouchSectionId(evt: MotionEvent, numberOfSections: Int): Int {

        // The frame's top is 0, so touches at or above the top edge select nothing.
        if (evt.y <= mWidgetFrame.top) {
            return -1
        }

        // How wide sections are
        val singleSegmentWidth = mWidgetFrame.width().toFloat() / numberOfSections

        // Go through each section, check if its X value is less than each sections closing position
        var widthOfSections = singleSegmentWidth
        // With width 1000 and four sections, x = 300 fails the 250 test and passes the 500 test,
        // giving 1; x = 250 still counts as section 0.
        for (i in 0 until numberOfSections) {

            // When we find a section it falls into, return it's ID
            if (evt.x <= widthOfSections) {
                return i
            }
            widthOfSections += singleSegmentWidth
        }
        // Touch fell outside every section
        return -1
    }

    private fun notifyNavigationListener() {
        if (mSelectedSectionId == -1) {
            return
        }
        // The listener hears only valid selections, so a touch outside every section is not
        // reported.
        if (mNavigationListener == null) {
            return
        }

        mNavigationListener?. let {
            it.onUserSelectedMenuItem(mSelectedSectionId)
        }
    }

    private fun moveSegmentToSection(sectionId: Int) {
        if (sectionId == -1) {
            return
        }
        // Reads the field rather than sectionId, so callers must store the new index first, as
        // selectItem and the touch listener do.
        setScrollerToX(mSelectedSectionId)

        val startPosition = mCurrentX
        // The target is the section's left edge, found by subtracting one width from its right
        // edge.
        val endDestination = mScrollToX - mSegmentWidth

        // Animates from wherever the highlight is now, so a tap during a running animation starts
        // the new one from the current position rather than jumping.
        // The running animation stops, so only the new one moves the highlight.
        mSegmentAnimator?.cancel()
        // Starts at the current mCurrentX, so a mid-animation tap continues from where the
        // highlight is.
        val animator = ValueAnimator.ofInt(startPosition, endDestination)
        mSegmentAnimator = animator
        animator.duration = Constants.BOTTOM_NAVIGATION_ANIMATION_DURATION_IN_MILLIS
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                mCurrentX = valueAnimator.animatedValue as Int

                // The gradient is rebuilt each frame so its colours travel with the segment.
                mSegmentPaint.shader = getGradientForPosition(mCurrentX)
                invalidate()
            }
        })
        animator.start()
    }

    private fun getSectionPath(sectionId: Int): Path {
        return Path().apply {
            // If no section is found, return empty Path
            if (sectionId == -1) {
                // A -1 index yields an empty path, so nothing is drawn.
                return this
            }

            // Note: This method call is not relative
            moveTo(mCurrentX.toFloat(), 0f)

            // Top right
            lineTo(mCurrentX.toFloat() + mSegmentWidth, 0f)
            // Bottom right
            lineTo(mCurrentX.toFloat() + mSegmentWidth, mWidgetFrame.bottom.toFloat())

            // TODO: The 0.2 factor here should ideally come from the height of the gradient
            //  e.g. steps of 5 -> 100 / 5 = 20 -> 20/100 -> 0.2f

            // Bottom left
            lineTo(mCurrentX.toFloat(), mWidgetFrame.bottom.toFloat())

            // This closes the rectangle of one section width at mCurrentX, spanning the full
            // height.
            close()

            // Now we clip off the cut-out region
            op(mClippedOutPath, Path.Op.DIFFERENCE)
        }
    }

    /**
     * At mCurrentX = 500, width 250: the gradient runs from (650, bottom) to (600, 0), which puts
     * it on a diagonal. The offsets grow with x, so the slant changes as the segment moves, and
     * MIRROR repeats the colours beyond that span.
     */
    private fun getGradientForPosition(xLocation: Int): LinearGradient {
        return LinearGradient(
            mCurrentX + mSegmentWidth - (xLocation * 0.2f),
            mWidgetFrame.bottom.toFloat(),
            mCurrentX + (xLocation * 0.2f),
            0f,
            mSegmentColorArray,
            null,
            Shader.TileMode.MIRROR
        )
    }

    private fun setScrollerToX(sectionId: Int) {
        // Gives the section's right edge: section 0 gives one width, and -1 gives 0.
        mScrollToX = mSegmentWidth * (sectionId + 1)
    }

    /**
     * Adds the selected index to the view state; the int is written after the superclass data and
     * read back in the same order.
     */
    class SavedState : View.BaseSavedState {
        var stateToSave: Int = 0

        constructor(superState: Parcelable) : super(superState)

        private constructor(newSaveState: Parcel) : super(newSaveState) {
            stateToSave = newSaveState.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)

            out.writeInt(stateToSave)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    // Used by the platform to rebuild the state from a Parcel, through the private
                    // constructor.
                    override fun createFromParcel(`in`: Parcel) = SavedState(`in`)

                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
        }

    }

    /**
     * Receives the zero-based section index, not a menu item resource id.
     */
    interface NavigationListener {
        fun onUserSelectedMenuItem(menuItemId: Int)
    }
}
