/*
 * Shows a swipeable pager of attachment images on top of CycleViewPager and lets the user drag the
 * whole view downward to dismiss it. Glide loads each attachment URL as a bitmap into a zoomable
 * PhotoView, and taps, long-presses and page changes are passed to the listeners set on this view.
 * onInterceptTouchEvent takes over a single-finger drag that is mostly downward. onTouchEvent then
 * moves and fades the view and, on release, either springs it back or slides it out and calls
 * LayoutScrollListener. Both touch methods share the recorded press point in previousX and
 * previousY.
 */
package com.rensafen.simplelife.preview.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.graphics.drawable.toBitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.luck.picture.lib.photoview.PhotoView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.Attachments
import com.rensafen.simplelife.widget.cycleview.BaseCyclePagerAdapter
import com.rensafen.simplelife.widget.cycleview.CycleViewPager
import com.rensafen.simplelife.widget.cycleview.OnPageChangedListener

class PhotoPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CycleViewPager(context, attrs) {

    /**
     * Page to open on; setData stores it and applies it with setCurrentItem.
     */
    private var mSelectedIndex = 0
    /**
     * Owned by this view; setData replaces its contents and the adapter reads pages from it by
     * position.
     */
    private val mBannerList = ArrayList<Attachments>()
    private var mPageChangedListener: OnPageChangedListener? = null
    private var mImageOnClickListener: PhotoPreviewView.ImageOnClickListener? = null
    private var mImageOnLongClickListener: ImageOnLongClickListener? = null

    // 采集按下的点
    private var previousX: Float = 0.toFloat()
    /**
     * Raw screen coordinates are used because the view itself moves with translationY, which would
     * shift view-local coordinates during the drag.
     */
    private var previousY: Float = 0.toFloat()
    private var scrollListener: LayoutScrollListener? = null

    /**
     * Built once in init and installed again on every non-empty setData.
     */
    private val mAdapter: BaseCyclePagerAdapter

    fun setOnCyclePageChangedListener(listener: OnPageChangedListener) {
        this.mPageChangedListener = listener
    }

    init {
        mAdapter = object : BaseCyclePagerAdapter() {
            override fun getCount(): Int
                = mBannerList.size

            override fun getView(position: Int): View? {
                // Inflated without attaching, because the pager adds the page itself; the tag
                // records the page position under the R.string.id key.
                val view = LayoutInflater.from(context).inflate(R.layout.item_photo_preview, mViewPager as ViewGroup, false)
                view.setTag(R.string.id, position)
                view.layoutParams = RelativeLayout.LayoutParams(-1, -1)
                val data = mBannerList[position]
                if (data != null && view != null) {
                    val photoView: PhotoView? = view.findViewById(R.id.item_video_picture_preview_img)
                    // If the layout has no PhotoView, the page is returned without an image or
                    // listeners.
                    if (null == photoView) return view
                    // Loads into BitmapTarget, which ignores null results, so a failed load leaves
                    // the view without an image.
                    Glide.with(photoView)
                            .asBitmap()
                            .load(data.attachmentUrl)
                            .into(BitmapTarget(photoView))

                    photoView.setOnClickListener { view -> mImageOnClickListener?.onClick() }
                    photoView.setOnLongClickListener { view ->
                        // No drawable yet (still loading, or failed): nothing to hand over.
                        photoView.drawable?.let { mImageOnLongClickListener?.onClick(it.toBitmap()) }
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        true
                    }
                }
                return view
            }
        }
    }

    /**
     * An index outside the list is passed on to setCurrentItem unchecked. A null or empty list
     * only hides the view and keeps the previous pages and adapter.
     */
    fun setData(index: Int, bannerList: List<Attachments>?) {
        if (bannerList == null || bannerList.isEmpty()) {
            visibility = View.GONE
        } else {
            mSelectedIndex = index

            visibility = View.VISIBLE
            mBannerList.clear()
            mBannerList.addAll(bannerList)
            setShowIndicator(false)
            setAutoPlay(false)
            setPagerAdapter(mAdapter, true)
            // The lambda reads mPageChangedListener when a page is selected, so
            // setOnCyclePageChangedListener can be called before or after setData.
            setOnPageChangedListener { position ->
                mPageChangedListener?.let {
                    it.onPageSelected(position)
                }
            }
            setCurrentItem(mSelectedIndex)
        }
    }

    fun setLayoutScrollListener(listener: LayoutScrollListener) {
        this.scrollListener = listener
    }

    fun setImageOnClickListener(listener: PhotoPreviewView.ImageOnClickListener) {
        this.mImageOnClickListener = listener
    }

    fun setImageOnLongClickListener(listener: PhotoPreviewView.ImageOnLongClickListener) {
        this.mImageOnLongClickListener = listener
    }


    /**
     * Only a non-null bitmap is written into the ImageView.
     */
    class BitmapTarget(val target: ImageView) : ImageViewTarget<Bitmap>(target) {
        override fun setResource(resource: Bitmap?) {
            if (null != resource) target.setImageBitmap(resource)
        }
    }

    interface ImageOnClickListener {
        fun onClick()
    }

    interface ImageOnLongClickListener {
        fun onClick(bm: Bitmap)
    }

    /**
     * A second finger makes this return false, so pinch-zoom reaches the PhotoView. Upward or
     * level moves are never intercepted. A downward move is intercepted only when its vertical
     * offset beats the horizontal one by more than 50 px. For example, dx=30 and dy=90 gives 80 <
     * 90, so the move is intercepted; dx=60 and dy=90 gives 110, so it stays with the pager.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (ev.pointerCount > 1) {
                return false
            }
            val currentY = ev.rawY
            val currentX = ev.rawX

            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    previousX = currentX
                    previousY = currentY
                }
                MotionEvent.ACTION_MOVE -> {
                    val offsetX = currentX - previousX
                    val offsetY = currentY - previousY
                    if (offsetY <= 0) {
                        return false
                    }
                    if (50 + Math.abs(offsetX) < Math.abs(offsetY)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            val currentY = ev.rawY
            val currentX = ev.rawX

            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    previousX = currentX
                    previousY = currentY
                }
                MotionEvent.ACTION_UP -> {
                    // height / 4 is integer division: with a height of 2000, a release below 500
                    // px springs back and a release past 500 px exits.
                    if (Math.abs(translationY) > height / 4) {
                        layoutExitAnim()
                    } else {
                        layoutRecoverAnim()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val offsetY = currentY - previousY
                    // Clamped at 0 so the view never moves above its resting place. Alpha falls
                    // with the distance: dragging 500 on a height of 2000 gives alpha 0.75.
                    val transY = Math.max(offsetY, 0f)
                    translationY = transY
                    alpha = 1 - transY / height
                }
            }
        }
        // The pager's own handling still runs after the drag bookkeeping.
        return super.onTouchEvent(ev)
    }

    /**
     * The translation animates back over 100 ms, while alpha returns to 1 at once.
     */
    private fun layoutRecoverAnim() {
        //TranslationY恢复到原来的0，alpha 恢复到1
        val animator = ObjectAnimator.ofFloat(this, "translationY", translationY, 0f)
        animator.duration = 100
        animator.start()
        alpha = 1f
    }

    /**
     * Slides the view down to its full height over 200 ms, fading it in step with its position. At
     * the end alpha is forced to 0 and the close listener is told; nothing here resets translation
     * or alpha afterwards.
     */
    private fun layoutExitAnim() {
        //TranslationY消失到高度
        val animator = ObjectAnimator.ofFloat(this, "translationY", translationY,
                height.toFloat())
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@PhotoPreviewView.alpha = 0f
                scrollListener?.onLayoutClosed()
            }
        })
        //透明度随位移逐渐减小
        animator.addUpdateListener { _ -> alpha = 1 - translationY / height }
        animator.duration = 200
        animator.start()
    }

    interface LayoutScrollListener {
        //布局关闭
        fun onLayoutClosed()
    }

    companion object {
        const val TYPE_IMAGE = "image"
    }

}
