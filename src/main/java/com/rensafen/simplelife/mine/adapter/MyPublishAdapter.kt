/*
 * Binds each published post into a list row: circle and author avatars, expandable text, date,
 * location, counts, and either a three-column image grid or a video cover. Taps on the row start
 * like or unlike requests, open the detail screen, build a share image, or open a popup for
 * favourite, report and delete. Network callbacks copy the server's like and favourite state back
 * into the same item object the row was bound from, so the next tap and the next rebind use it.
 * Deletion is not done here; it is passed as an adapter position to the listener set through
 * setListener.
 */
package com.rensafen.simplelife.mine.adapter

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.adapter.DetailsInsideImgAdapter
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.home.widget.SharePictureView
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.widget.expandabletextview.ExpandableTextView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DateUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class MyPublishAdapter : BaseQuickAdapter<PublicContents?, BaseViewHolder>(R.layout.item_my_publish) {
    /**
     * Null until setListener is called; while it is null, the popup's delete action does nothing.
     */
    private var mListener: DeleteItemListener? = null

    override fun convert(holder: BaseViewHolder, item: PublicContents?) {
        val circleAvatar = holder.getView<GlideImageView>(R.id.circle_avatar)
        circleAvatar.load(item?.circleLogoUrl, R.mipmap.ic_launcher)

        val userAvatar = holder.getView<GlideImageView>(R.id.user_avatar)
        userAvatar.loadCircle(item?.createdByAvatar)

        val content = holder.getView<ExpandableTextView>(R.id.content)
        content.setContent(item?.content)

        // The location shows region when it is non-null and falls back to locationDesc otherwise.
        holder.setText(R.id.circle_name_tv, item?.circleName)
            .setText(R.id.user_name_tv, item?.createdByName)
            .setText(R.id.publish_date_tv, DateUtils.formatStringDateToString(item?.createdOn))
            .setText(R.id.location_tv, item?.region ?: item?.locationDesc)
            .setText(R.id.comment_count_tv, item?.commentCount.toString())
            .setText(R.id.like_count_tv, item?.likeCount.toString())

        val recyclerView = holder.getView<RecyclerView>(R.id.img_rv)
        val videoLayout = holder.getView<RelativeLayout>(R.id.video_layout)
        val videoCover = holder.getView<GlideImageView>(R.id.cover_url)
        // Every value other than "PIC" takes the video branch, including a null item or a null
        // type.
        if (item?.type == "PIC") {
            recyclerView.visibility = View.VISIBLE
            videoLayout.visibility = View.GONE
            //图片
            val mCommonAdapter = DetailsInsideImgAdapter()
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            recyclerView.adapter = mCommonAdapter
            mCommonAdapter.setList(item?.attachments)
            mCommonAdapter.setOnItemClickListener { _, _, position ->
                //点击查看图片大图
                PhotoInsideActivity.startIntent(context, position, item)
            }
        } else {
            //处理视频
            recyclerView.visibility = View.GONE
            videoLayout.visibility = View.VISIBLE
            videoCover.load(item?.coverUrl)
            // The cover load above still runs, but a null or empty cover URL hides the whole video
            // block.
            if (TextUtils.isEmpty(item?.coverUrl)) {
                videoLayout.visibility = View.GONE
            }
        }

        // Touches on the image grid go to the row's own view, and that view's result becomes the
        // grid's touch result.
        recyclerView.setOnTouchListener { _, event ->
            //拦截RecyclerView的触摸事件,交给recyclerView的Item布局处理
            holder.itemView.onTouchEvent(event)
        }

        //点赞
        val likeLayout = holder.getView<LinearLayout>(R.id.like_layout)
        val likeCountTv = holder.getView<TextView>(R.id.like_count_tv)
        val likeIcon = holder.getView<AppCompatImageView>(R.id.like_icon_iv)
        // The icon comes from the cached state, compared as the string "YES".
        if (item?.like == "YES") {
            likeIcon.setImageResource(R.drawable.liked)
        } else {
            likeIcon.setImageResource(R.drawable.unlike)
        }
        // The request is chosen from item.like at tap time, not at bind time. Example: with like
        // "NO" a tap calls like. If the server returns "YES", the icon turns liked and item.like
        // becomes "YES", so the next tap calls cancelLike.
        likeLayout.setOnClickListener {
            if (item?.like == "YES") {
                UserRequest.cancelLike(item?.id.toString(), object :
                    DialogCallback<PublicContents>(context, false) {

                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        // Only a successful response changes anything. On failure the icon, the
                        // count and item keep their old values.
                        response?.succeed()?.let {
                            if (it.like == "YES") {
                                likeIcon.setImageResource(R.drawable.liked)
                            } else {
                                likeIcon.setImageResource(R.drawable.unlike)
                            }
                            item?.like = it.like
                            item?.likeCount = it.likeCount
                            likeCountTv.text = it.likeCount
                            // Posted after every successful like or unlike, so other subscribers
                            // to LikeEvent can refresh.
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            } else {
                UserRequest.like(item?.id.toString(), object :
                    DialogCallback<PublicContents>(context, false) {

                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.succeed()?.let {
                            if (it.like == "YES") {
                                likeIcon.setImageResource(R.drawable.liked)
                            } else {
                                likeIcon.setImageResource(R.drawable.unlike)
                            }
                            item?.like = it.like
                            item?.likeCount = it.likeCount
                            likeCountTv.text = it.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            }
        }

        //帖子详情页
        val commentLayout = holder.getView<LinearLayout>(R.id.comment_layout)
        commentLayout.setOnClickListener {
            //跳转到详情
            DetailsInsideActivity.startIntent(context as Activity, item?.id.toString(), true)
        }

        val more = holder.getView<AppCompatImageView>(R.id.more)
        more.setOnClickListener {
            showMoreDialog(item)
        }

        val shareIv = holder.getView<AppCompatImageView>(R.id.share_iv)
        shareIv.setOnClickListener {
            // With no item the share dialog gets an empty path, because no picture is rendered.
            if (item == null) {
                //显示分享弹窗
                CompatApplication.appInstance.showShareDialogUrlPath(item, "")
            } else {
                // The row's hidden share view is filled with this post and then rendered, and the
                // path it returns is handed to the share dialog.
                val shareView = holder.getView<SharePictureView>(R.id.share_picture)
                shareView.setData(item)
                val filePath = shareView.doShareImage()

                //显示分享弹窗
                CompatApplication.appInstance.showShareDialogUrlPath(item, filePath)
            }
        }
    }

    fun setListener(listener: DeleteItemListener) {
        mListener = listener
    }

    interface DeleteItemListener {
        fun deleteItemListener(position: Int)
    }

    /**
     * Builds the popup from the item's current favourite state, wires its three actions back to
     * this item, and shows it through XPopup.
     */
    private fun showMoreDialog(item: PublicContents ?) {
        // 1. 创建Dialog
        val moreDialog = MoreDialog(
            this.context as Activity, item?.favourite, true)
        // 2. 实现回调
        moreDialog.setClickPopListener(object : MoreDialog.OnClickPop{
            override fun onClickDelete() {
                // getItemPosition looks this item up in the adapter's current data, so the
                // listener gets its position at click time rather than at bind time.
                mListener?.deleteItemListener(getItemPosition(item))
            }

            override fun onClickCollection() {
                // The toggle reads item.favourite, which earlier callbacks may have changed. Only
                // the data is updated, and the next popup is built from the new value.
                if (item?.favourite == "YES") {
                    UserRequest.removeFromFavourite(item?.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                response?.succeed()?.let {
                                    item?.favourite = it.favourite
                                }
                            }
                        })
                } else {
                    UserRequest.addToFavourite(item?.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                response?.succeed()?.let {
                                    item?.favourite = it.favourite
                                }
                            }
                        })
                }
            }

            override fun onClickReport() {
                // Reports are keyed by the author's id, not the post's id.
                ReportActivity.startIntent(context as Activity, item?.createdById?.toString())
            }

        })

        // 3. 设置Dialog
        val xPopup = XPopup.Builder(context as Activity)
            .autoOpenSoftInput(true)
            .asCustom(moreDialog)
        // 4. 展示Dialog
        xPopup.show()
    }
}
