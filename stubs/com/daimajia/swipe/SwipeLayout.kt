// Stand-in for the swipe library's SwipeLayout, which no registry here serves. Only the members
// the app calls: the bottom view handed to addDrag is pulled out from the right edge by a
// horizontal swipe over the surface (the other child).
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class ShowMode { PullOut }

    enum class DragEdge { Right }

    var showMode = ShowMode.PullOut

    private var bottomView: View? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var startOffset = 0f
    private var dragging = false

    fun addDrag(edge: DragEdge, child: View) {
        bottomView = child
        requestLayout()
    }

    private val surface: View?
        get() = (0 until childCount).map { getChildAt(it) }.lastOrNull { it !== bottomView }

    /** How far the surface is moved left, as a negative number of pixels. */
    private var offset: Float
        get() = surface?.translationX ?: 0f
        set(value) {
            val width = bottomView?.width ?: 0
            val x = value.coerceIn(-width.toFloat(), 0f)
            surface?.translationX = x
            bottomView?.translationX = x
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The bottom view waits beyond the right edge, and moves in with the surface.
        bottomView?.let { it.layout(width, it.top, width + it.measuredWidth, it.bottom) }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                startOffset = offset
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (bottomView != null && Math.abs(event.x - downX) > touchSlop) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                startOffset = offset
            }
            MotionEvent.ACTION_MOVE -> offset = startOffset + event.x - downX
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Past half of the bottom view it snaps open, otherwise shut.
                val width = bottomView?.width ?: 0
                offset = if (-offset > width / 2f) -width.toFloat() else 0f
                dragging = false
            }
        }
        return true
    }
}
