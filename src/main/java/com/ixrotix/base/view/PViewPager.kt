/*
 * ViewPager whose touch paging can be switched off through swipeable.
 */
package com.ixrotix.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class PViewPager: ViewPager {
    var swipeable = true

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    /**
     * When swipeable is false, both touch handlers return false, so dragging never changes pages
     * and children still get touches; setCurrentItem keeps working.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeable) super.onTouchEvent(ev) else false
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeable) super.onInterceptTouchEvent(ev) else false
    }
}
