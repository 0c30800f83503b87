/*
 * A ViewPager whose user swiping and dragging can be switched off while pages can still be changed
 * from code.
 */
package com.ixrotia.ratemyplate.ui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager: ViewPager {

    /**
     * Starts false, but init sets it true in both constructors, so swiping is enabled until
     * setEnableSwipe(false) is called.
     */
    private var swipeable: Boolean = false

    private fun init() {
        swipeable = true
    }

    fun setEnableSwipe(enableSwipe: Boolean) {
        swipeable = enableSwipe
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Returning false here and in onTouchEvent stops the pager from taking touches from its
     * children and from handling drags.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeable) {
            super.onInterceptTouchEvent(ev)
        } else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeable) {
            super.onTouchEvent(ev)
        } else false
    }
}
