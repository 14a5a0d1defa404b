/*
 * Shows one ad item, a PublicContents passed in the "data" extra, with author, time, text, like
 * state, and either a one-image grid or a video cover. initView fills the views once from that
 * extra, and initListener wires the back button and the like toggle. The toggle reads isLike and
 * calls like or cancelLike. Only a successful response changes the screen: the returned item sets
 * the icon, count and isLike, then a LikeEvent is posted on the default EventBus. Tapping alone
 * changes nothing on screen.
 */
package com.rensafen.simplelife.ad

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.home.adapter.DetailsInsideImgAdapter
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Attachments
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.VideoInsideActivity
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_ad_detail)
class AdDetailActivity : BaseActivity() {

    /**
     * Last known like flag as a string. Only "YES" counts as liked; it is seeded in initView and
     * replaced by each successful response.
     */
    var isLike: String? = null;
    private var mData: PublicContents? = null

    override fun initView() {
        whiteImmersionMode()
        // A missing extra casts to null, so the let block is skipped and the views keep their
        // layout defaults.
        mData = intent.getSerializableExtra("data") as PublicContents?
        mData?.let {
            findViewById<GlideImageView>(R.id.user_icon)?.loadDrawable(R.mipmap.ic_launcher_round)
            findViewById<TextView>(R.id.nick_name)?.text = it.createdByName
            findViewById<TextView>(R.id.time)?.text = it.createdOn
            findViewById<TextView>(R.id.content)?.text = it.content
            // The like flag, icon and count start from the item's own state.
            isLike = it.like
            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(if (it.like == "YES") R.drawable.liked else R.drawable.unlike)
            // likeCount is text; a null count shows "0".
            findViewById<TextView>(R.id.like_tv)?.text = it.likeCount ?: "0"
            // Any other type, null included, takes the video branch.
            if (it.type == "PIC"){
                findViewById<RecyclerView>(R.id.recycler)?.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.video_layout)?.visibility = View.GONE
                var adapter = DetailsInsideImgAdapter()
                findViewById<RecyclerView>(R.id.recycler)!!.layoutManager = GridLayoutManager(this, 3)
                findViewById<RecyclerView>(R.id.recycler)!!.adapter = adapter
                // The grid gets exactly one Attachments built from mediaUrl, so it shows a single
                // cell in a three-column layout.
                var dataList = ArrayList<Attachments>()
                var data = Attachments()
                data.attachmentUrl = it.mediaUrl
                dataList.add(data)
                adapter.setList(dataList)
                // Any cell opens AdPhotoActivity at index 0 with the whole item, whichever
                // position was tapped.
                adapter.setOnItemClickListener { _, _, _ ->
                    AdPhotoActivity.startIntent(this, 0, it)
                }
            }else{
                findViewById<RecyclerView>(R.id.recycler)?.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.video_layout)!!.visibility = View.VISIBLE
                findViewById<GlideImageView>(R.id.cover_img)!!.load(it.coverUrl)
                // TextUtils.isEmpty is true for null or "", so without a media URL the video area
                // is hidden after the cover is loaded, and there is nothing to tap.
                if (TextUtils.isEmpty(it.mediaUrl)){
                    findViewById<RelativeLayout>(R.id.video_layout)?.visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.video_layout)!!.setOnClickListener {
                    var intent = Intent(this, VideoInsideActivity::class.java)
                    // The whole item is passed under the "txlive_info_list" key.
                    intent.putExtra("txlive_info_list", mData)
                    startActivity(intent)
                }
            }
        }
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back)?.setOnClickListener {
            finish()
        }
        findViewById<AppCompatImageView>(R.id.like_img)?.setOnClickListener {
            if (isLike == "YES"){
                cancelLike()
            }else{
                like()
            }
        }
    }

    private fun like() {
        // The item id is sent in its string form. false is passed to DialogCallback together with
        // this activity.
        UserRequest.like(mData?.id.toString(), object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                // When succeed() yields no item, nothing on screen or in isLike changes.
                response?.succeed()?.let {
                    if (it.like == "YES"){
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                    }else{
                        findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                    }
                    // isLike takes the server's value instead of being flipped locally, so the
                    // next tap follows the returned state.
                    isLike = it.like
                    findViewById<TextView>(R.id.like_tv)?.let { tv ->
                        tv.text = it.likeCount?:"0"
                    }
                    // Posted after every successful response, like or cancel alike.
                    EventBus.getDefault().post(LikeEvent(1))
                }
            }
        })
    }

    private fun cancelLike() {
        // Mirrors like() with the cancel request and handles the returned item in the same way.
        UserRequest.cancelLike(mData?.id.toString(), object : DialogCallback<PublicContents>(this, false) {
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
                    EventBus.getDefault().post(LikeEvent(1))
                }
            }
        })
    }

    companion object {
        /**
         * A null context does nothing.
         */
        fun startIntent(context: Activity?, data: PublicContents?){
            context?.let {
                // The item travels as the Serializable "data" extra that initView reads back.
                val intent = Intent(it, AdDetailActivity::class.java)
                intent.putExtra("data", data)
                it.startActivity(intent)
            }
        }
    }

}
