/*
 * At construction, reflection swaps ViewPager's internal Scroller for one that ignores every
 * requested duration and always animates for scrollDuration ms, using ViewPager's usual easing.
 * setDuration changes that value on the same scroller instance.
 */
package com.rensafen.simplelife.widget.noScrollViewPager

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose page-change animation takes a set time (setDuration), e.g. for a banner.
 */
class ViewPagerEx @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this is set
     * before the init block below injects it.
     */
    private val scroller = FixedSpeedScroller(context)

    init {
        // ViewPager keeps its Scroller in a private field; replace it with one of fixed duration.
        try {
            // The field is looked up on ViewPager::class, not on this class, because
            // getDeclaredField does not search superclasses.
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            // On failure the default scroller stays, and setDuration then has no visible effect.
            e.printStackTrace()
        }
    }

    /**
     * The time in ms a page change takes, whatever distance it scrolls.
     */
    fun setDuration(duration: Int) {
        scroller.scrollDuration = duration
    }

    /**
     * For example, input 0.5 gives t = -0.5, so the result is -0.03125 + 1 = 0.96875; most of the
     * distance is covered early.
     */
    private class FixedSpeedScroller(context: Context) : Scroller(context, Interpolator { input ->
        // ViewPager's own quintic ease-out.
        val t = input - 1.0f
        t * t * t * t * t + 1.0f
    }) {
        var scrollDuration = 250

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, scrollDuration)
        }

        // The duration the caller asked for is discarded.
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, scrollDuration)
        }
    }
}
