/*
 * Shows one item's image full screen, with author, publish time, a page indicator and a like
 * toggle. initView reads the "data" and "index" extras, wraps mediaUrl in a one-element
 * Attachments list for PhotoPreviewView, and fills the header and like views. initListener sends
 * layout close, image tap and the back button to onBackPressed, and refreshes the indicator on
 * page changes. like and cancelLike send mId, which initView must set first. A successful response
 * applies the server's like flag and count and posts a LikeEvent carrying 2 on EventBus.
 */
package com.rensafen.simplelife.ad

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Attachments
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.widget.PhotoPreviewView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_ad_photo)
class AdPhotoActivity : BaseActivity() {
    private var mData: PublicContents? = null

    /**
     * Nothing here changes it from 1, which matches the single attachment built in initView.
     */
    private var mTotalPhoto: Int = 1
    /**
     * Starting page taken from the "index" extra. AdDetailActivity passes 0.
     */
    private var mIndex: Int = 0
    /**
     * Id string for the like requests, set in initView.
     */
    private var mId: String? = null
    var isLike: String? = null;

    override fun initView() {
        // This cast is non-null, so a missing "data" extra throws instead of skipping the setup.
        mData = intent?.getSerializableExtra("data") as PublicContents
        mIndex = intent?.getIntExtra("index", 0) ?: 0
        mData?.apply {
            mId = id.toString()
            val list = ArrayList<Attachments>()
            val data = Attachments()
            data.attachmentUrl = mediaUrl
            list.add(data)
            // The list always holds one entry, so mIndex is given alongside a one-item list.
            findViewById<PhotoPreviewView>(R.id.photoPreviewView)?.setData(mIndex, list)
            findViewById<GlideImageView>(R.id.user_icon)?.loadDrawable(R.mipmap.ic_launcher_round)
            findViewById<TextView>(R.id.user_name)?.text = createdByName
            findViewById<TextView>(R.id.publish_time)?.text = createdOn
            findViewById<TextView>(R.id.like_tv)?.let { tv ->
                tv.text = likeCount?:"0"
            }
            isLike = like
            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(if (like == "YES") R.drawable.liked else R.drawable.unlike)
            // The page number shown is 1-based: index 0 with a total of 1 gives the arguments 1
            // and 1.
            findViewById<TextView>(R.id.pageIndicator)?.text = ResUtils.getStringFromResource(R.string.home_page_indicator, mIndex + 1, mTotalPhoto)
            // With mTotalPhoto at 1, the indicator is hidden.
            if (mTotalPhoto <= 1) {
                findViewById<TextView>(R.id.pageIndicator)?.visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.pageIndicator)?.visibility = View.VISIBLE
            }
        }
    }

    override fun initListener() {
        findViewById<PhotoPreviewView>(R.id.photoPreviewView)?.setLayoutScrollListener(object : PhotoPreviewView.LayoutScrollListener {
            override fun onLayoutClosed() {
                onBackPressed()
            }
        })
        findViewById<PhotoPreviewView>(R.id.photoPreviewView)?.setImageOnClickListener(object : PhotoPreviewView.ImageOnClickListener {
            override fun onClick() {
                onBackPressed()
            }
        })
        // The callback gets a 0-based position, shown as position + 1 over mTotalPhoto.
        findViewById<PhotoPreviewView>(R.id.photoPreviewView)?.setOnCyclePageChangedListener {
            findViewById<TextView>(R.id.pageIndicator)?.text = ResUtils.getStringFromResource(R.string.home_page_indicator, it + 1, mTotalPhoto)
        }

        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<LinearLayout>(R.id.like_layout)?.setOnClickListener {
            // Only the exact string "YES", taken from the item at start, counts as liked. Null or
            // any other value sends a like request.
            if (isLike == "YES"){
                cancelLike()
            }else{
                like()
            }
        }
    }

    private fun like() {
        // Sends mId as set in initView. The response is applied only when succeed() returns an
        // item.
        UserRequest.like(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                response?.succeed()?.let {
                    if (it.like == "YES"){
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                    }else{
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                    }
                    // Taken from the response, so a repeat tap follows the server's state.
                    isLike = it.like
                    findViewById<TextView>(R.id.like_tv)?.let { tv ->
                        tv.text = it.likeCount?:"0"
                    }
                    // Carries 2 where AdDetailActivity posts 1. It is sent for both like and
                    // cancel.
                    EventBus.getDefault().post(LikeEvent(2))
                }
            }
        })
    }

    private fun cancelLike() {
        // Same handling as like(), but it calls the cancel request.
        UserRequest.cancelLike(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                response?.succeed()?.let {
                    if (it.like == "YES"){
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                    }else{
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                    }
                    isLike = it.like
                    findViewById<TextView>(R.id.like_tv)?.let { tv ->
                        tv.text = it.likeCount?:"0"
                    }
                    EventBus.getDefault().post(LikeEvent(2))
                }
            }
        })
    }

    companion object {
        /**
         * index becomes the "index" extra and data the "data" extra. A null context starts
         * nothing.
         */
        fun startIntent(context: Context?, index: Int, data: PublicContents?){
            context?.let {
                val intent = Intent(it, AdPhotoActivity::class.java)
                intent.putExtra("data", data)
                intent.putExtra("index", index)
                it.startActivity(intent)
            }
        }
    }
}
