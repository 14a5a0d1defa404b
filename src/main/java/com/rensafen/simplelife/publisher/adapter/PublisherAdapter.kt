/*
 * Binds each PublicContents post to a feed card showing the circle logo, avatar, expandable text
 * and counts, plus either a three-column image grid or a single cover. Each card wires like
 * toggling, a more menu for favourite and report, opening details and sharing. UserRequest results
 * update the bound item in place and the visible views, then a LikeEvent or FavouriteEvent is
 * posted on EventBus for any subscribers. The context is cast to Activity for details, report and
 * popups, so the adapter must run inside an Activity.
 */
package com.rensafen.simplelife.publisher.adapter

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
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.home.widget.SharePictureView
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.widget.expandabletextview.ExpandableTextView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class PublisherAdapter : BaseQuickAdapter<PublicContents, BaseViewHolder>(R.layout.item_publisher) {
    override fun convert(holder: BaseViewHolder, item: PublicContents) {
        holder.getView<GlideImageView>(R.id.act_circles_logo)
                .load(item?.circleLogoUrl, R.mipmap.ic_launcher, 4)

        // 头像
        holder.getView<GlideImageView>(R.id.head_img)
                .loadCircle(item?.createdByAvatar)

        holder.getView<ExpandableTextView>(R.id.content)
                .setContent(item?.content)

        holder.setText(R.id.act_circles_name, item?.circleName)
                .setText(R.id.nick_name_tv, item?.createdByName)
                .setText(R.id.time_tv, item?.createdOn)
                .setText(R.id.location_tv, item?.region ?: item?.locationDesc)
                .setText(R.id.commit_tv, item?.commentCount.toString())
                .setText(R.id.like_tv, item?.likeCount.toString())

        // 图片
        val multimediaRecyclerView = holder.getView<RecyclerView>(R.id.multimediaRecyclerView)
        // 单视频
        val clVideo = holder.getView<RelativeLayout>(R.id.cl_video)
        // 单视频的封面
        val videoCover = holder.getView<GlideImageView>(R.id.cover_url)
        // Only the exact type "PIC" gets the image grid; every other type, including null, takes
        // the cover branch.
        if (item?.type == "PIC") { // 图片
            multimediaRecyclerView.visibility = View.VISIBLE
            clVideo.visibility = View.GONE
            // A new adapter and grid manager are made on each bind, so a recycled card never keeps
            // the previous post's images.
            val adapter = DetailsInsideImgAdapter()
            multimediaRecyclerView.layoutManager = GridLayoutManager(context, 3)
            multimediaRecyclerView.adapter = adapter
            adapter.setList(item.attachments)

        } else { // 单视频和文章
            multimediaRecyclerView.visibility = View.GONE
            clVideo.visibility = View.VISIBLE
            videoCover.load(item?.coverUrl)
            // The cover container is hidden when coverUrl is null or empty, so a post without a
            // cover shows no empty box.
            if (TextUtils.isEmpty(item?.coverUrl)) {
                clVideo.visibility = View.GONE
            }
        }
        // Touches on the inner grid are handed to the card's own onTouchEvent, and its result is
        // returned, so the card still reacts to touches that land on the images.
        multimediaRecyclerView.setOnTouchListener { view, event ->
            holder.itemView.onTouchEvent(event)
        }

        // 喜欢
        val llLike = holder.getView<LinearLayout>(R.id.ll_like)
        // 喜欢
        val tvLike = holder.getView<TextView>(R.id.like_tv)
        // 喜欢
        val mLikeImg = holder.getView<AppCompatImageView>(R.id.like_img)

        // Only the exact value "YES" counts as liked.
        if (item?.like == "YES") { // 喜欢
            mLikeImg.setImageResource(R.drawable.liked)
        } else { // 不喜欢
            mLikeImg.setImageResource(R.drawable.unlike)
        }

        // 点赞
        llLike.setOnClickListener {
            // The item's current like flag decides whether this tap unlikes or likes.
            if (item != null && item.like == "YES") {
                // 取消喜欢
                UserRequest.cancelLike(item.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        // This block runs only when succeed() yields a body. The server's returned
                        // state, not the tap, sets the icon and count, and it is copied into item
                        // so a later rebind of this card shows the same state.
                        response?.succeed()?.run {
                            if (this.like == "YES") {
                                mLikeImg.setImageResource(R.drawable.liked)
                            } else {
                                mLikeImg.setImageResource(R.drawable.unlike)
                            }
                            item.like = this.like
                            item.likeCount = this.likeCount
                            tvLike.text = this.likeCount
                            // The event is posted only after item and the views have been updated.
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            } else {
                // 喜欢
                UserRequest.like(item?.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.succeed()?.run {
                            if (this.like == "YES") {
                                mLikeImg.setImageResource(R.drawable.liked)
                            } else {
                                mLikeImg.setImageResource(R.drawable.unlike)
                            }
                            item?.like = this.like
                            item?.likeCount = this.likeCount
                            tvLike.text = this.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            }
        }

        // 详情
        holder.getView<LinearLayout>(R.id.comment_ll).setOnClickListener {
            // Opens the detail screen for this post's id.
            DetailsInsideActivity.startIntent(context as Activity, item?.id.toString(), true)
        }

        // 设置
        holder.getView<AppCompatImageView>(R.id.menu_img).setOnClickListener {
            showMoreDialog(item)
        }

        // 分享
        holder.getView<AppCompatImageView>(R.id.share_img).setOnClickListener {
            if (item == null) {
                // With no item, sharing is requested with an empty picture path.
                CompatApplication.appInstance.showShareDialogUrlPath(item, "")
            } else {
                // The card's hidden share view is filled with this post, and the result of its
                // doShareImage() becomes the picture argument for the share dialog.
                val sharePictureView = holder.getView<SharePictureView>(R.id.sharePictureView)
                sharePictureView.setData(item)
                CompatApplication.appInstance.showShareDialogUrlPath(item, sharePictureView.doShareImage())
            }
        }
    }

    /**
     * 更多
     */
    private fun showMoreDialog(item: PublicContents?) {
        // 显示弹框
        val popUps = MoreDialog(context as Activity, item?.favourite)
        popUps.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickDelete() {

            }

            override fun onClickCollection() {
                // A favourite of "YES" means this tap removes the post from favourites; any other
                // value adds it.
                if (item != null && item.favourite == "YES") {
                    UserRequest.removeFromFavourite(item.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            response?.succeed()?.run {
                                // Only the item's favourite field changes here; no view on the
                                // card is redrawn.
                                item.favourite = this.favourite
                                EventBus.getDefault().post(FavouriteEvent(1))
                            }
                        }
                    })
                } else {
                    // 收藏
                    UserRequest.addToFavourite(item?.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            response?.succeed()?.run {
                                item?.favourite = this.favourite
                                EventBus.getDefault().post(FavouriteEvent(1))
                            }
                        }
                    })
                }
            }

            override fun onClickReport() {
                // The report targets the post author's id, not the post id.
                ReportActivity.startIntent(context as Activity, item?.createdById?.toString())
            }
        })
        // The menu is shown through XPopup using the Activity context.
        XPopup.Builder(context as Activity).autoOpenSoftInput(true).asCustom(popUps).show()
    }
}
