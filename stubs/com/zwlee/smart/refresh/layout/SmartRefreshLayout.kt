// Stand-in for SmartRefreshLayout (whose served build needs the old support library): a FrameLayout
// around one content view. Dragging down while the content is at its top, or up while it is at its
// bottom, moves the content with the finger; releasing past the threshold calls the refresh or
// load-more listener, and the content springs back.
package com.zwlee.smart.refresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.view.ScrollingView
import com.zwlee.smart.refresh.layout.listener.OnLoadMoreListener
import com.zwlee.smart.refresh.layout.listener.OnRefreshListener
import kotlin.math.abs

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableLoadMore = false
    private var manualLoadMore = false
    private var enableLoadMoreWhenContentNotFull = true
    private var noMoreData = false
    private var refreshing = false
    private var loading = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = 60 * resources.displayMetrics.density
    private var downY = 0f
    private var startY = 0f
    private var dragMode = NONE

    fun setOnRefreshListener(listener: OnRefreshListener): SmartRefreshLayout = apply { refreshListener = listener }

    /** As upstream: setting a load-more listener turns load-more on unless setEnableLoadMore was called. */
    fun setOnLoadMoreListener(listener: OnLoadMoreListener): SmartRefreshLayout = apply {
        loadMoreListener = listener
        enableLoadMore = enableLoadMore || !manualLoadMore
    }

    fun setEnableLoadMore(enabled: Boolean): SmartRefreshLayout = apply {
        manualLoadMore = true
        enableLoadMore = enabled
    }

    fun setEnableLoadMoreWhenContentNotFull(enabled: Boolean): SmartRefreshLayout = apply {
        enableLoadMoreWhenContentNotFull = enabled
    }

    /** Ends the refresh; load-more is possible again (the "no more data" mark is cleared). */
    fun finishRefresh(): SmartRefreshLayout = apply {
        refreshing = false
        noMoreData = false
    }

    fun finishLoadMore(): SmartRefreshLayout = apply { loading = false }

    /** Ends the load-more; no further load-more happens until the next refresh. */
    fun finishLoadMoreWithNoMoreData(): SmartRefreshLayout = apply {
        loading = false
        noMoreData = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragMode = NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragMode == NONE) {
                    val dy = ev.y - downY
                    dragMode = when {
                        dy > touchSlop && canRefresh() -> REFRESH
                        dy < -touchSlop && canLoadMore() -> LOAD_MORE
                        else -> NONE
                    }
                    if (dragMode != NONE) {
                        startY = ev.y
                        // The content's own touch handling (a press, a scroll) ends here.
                        val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                    }
                }
                if (dragMode != NONE) {
                    val offset = (ev.y - startY) / 2
                    content()?.translationY = if (dragMode == REFRESH) offset.coerceAtLeast(0f) else offset.coerceAtMost(0f)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragMode != NONE) {
                val mode = dragMode
                dragMode = NONE
                val pulled = abs(content()?.translationY ?: 0f)
                // The content always springs back to its place here, even when a refresh or
                // load-more starts, and no header or footer is drawn; SmartRefreshLayout keeps its
                // header or footer in view until finishRefresh or finishLoadMore.
                content()?.animate()?.translationY(0f)?.setDuration(200)?.start()
                if (ev.actionMasked == MotionEvent.ACTION_UP && pulled >= threshold) {
                    if (mode == REFRESH) {
                        refreshing = true
                        refreshListener?.onRefresh(this)
                    } else {
                        loading = true
                        loadMoreListener?.onLoadMore(this)
                    }
                }
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun canRefresh(): Boolean {
        val target = scrollTarget() ?: return false
        return !refreshing && !loading && !target.canScrollVertically(-1)
    }

    /**
     * Here load-more starts only from a pull past the threshold; SmartRefreshLayout by default
     * also starts it by itself when the content is scrolled to its bottom.
     */
    private fun canLoadMore(): Boolean {
        val target = scrollTarget() ?: return false
        if (!enableLoadMore || noMoreData || refreshing || loading || target.canScrollVertically(1)) return false
        return enableLoadMoreWhenContentNotFull || target.canScrollVertically(-1)
    }

    /**
     * Only the first child is taken as content; SmartRefreshLayout, given three children, uses the
     * middle one as content.
     */
    private fun content(): View? = if (childCount > 0) getChildAt(0) else null

    /** The content, or the first scrollable view inside it (breadth first). */
    private fun scrollTarget(): View? {
        val root = content() ?: return null
        val queue = ArrayDeque<View>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            val v = queue.removeFirst()
            if (v is ScrollingView || v is AbsListView || v is ScrollView || v is WebView) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) queue.add(v.getChildAt(i))
        }
        return root
    }

    private companion object {
        const val NONE = 0
        const val REFRESH = 1
        const val LOAD_MORE = 2
    }
}
