/*
 * Both touch hooks return false, so ViewPager's drag-to-page logic never runs and touches stay
 * with the child views or pass up the tree.
 */
package com.rensafen.simplelife.widget.noScrollViewPager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that cannot be swiped; pages change only through setCurrentItem. Touches go on to
 * the page's own views.
 */
class NoScrollViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Returning false means a touch that no child took bubbles on to the parent instead of being
     * kept here.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false
}
