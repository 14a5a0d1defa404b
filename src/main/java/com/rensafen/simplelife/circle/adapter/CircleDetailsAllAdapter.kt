/*
 * Binds each PublicContents post into a list row: avatar, expandable text, author, time, location
 * and counts, then either a three-column image grid or a video cover, plus like, comment, more and
 * share actions. convert runs once per bound row and attaches click handlers that call
 * UserRequest. On a successful response they write the server's values back into the same item
 * object, so a later rebind shows the new state, and then post an EventBus event. The more menu
 * opens a MoreDialog through XPopup, and its delete choice goes to the DeleteItemListener given to
 * setListener. Several handlers cast context to Activity, so the adapter must be attached in an
 * Activity.
 */
package com.rensafen.simplelife.circle.adapter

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
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.adapter.DetailsInsideImgAdapter
import com.rensafen.simplelife.home.event.FavouriteEvent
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

/**
 * Starts with null data, so no rows show until a list is supplied through the adapter's data
 * methods.
 */
class CircleDetailsAllAdapter : BaseQuickAdapter<PublicContents, BaseViewHolder>
    (R.layout.item_circle_details_all, null) {

    /**
     * 接口回调
     */
    private var mListener: DeleteItemListener? = null

    interface DeleteItemListener {
        fun deleteItemListener(position: Int)
    }

    fun setListener(listener: DeleteItemListener) {
        mListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: PublicContents) {
        holder.getView<GlideImageView>(R.id.photo)
            .loadCircle(item?.createdByAvatar, R.mipmap.ic_launcher_round)
        holder.getView<ExpandableTextView>(R.id.content).setContent(item?.content)
        // The location shows region and falls back to locationDesc only when region is null, so an
        // empty region string still wins.
        holder.setText(R.id.username, item?.createdByName)
            .setText(R.id.time, DateUtils.formatStringDateToString(item?.createdOn))
            .setText(
                R.id.location_tv,
                item?.region ?: item?.locationDesc
            )
            .setText(R.id.comment_count, item?.commentCount.toString())
            .setText(R.id.like_count, item?.likeCount.toString())

        val imgRV = holder.getView<RecyclerView>(R.id.image_rv)
        val videoRL = holder.getView<RelativeLayout>(R.id.video_ll)
        val cover_url = holder.getView<GlideImageView>(R.id.cover_url)
        // Only type "PIC" gets the image grid, and every other value, null included, takes the
        // video branch.
        if (item?.type == "PIC") {
            imgRV.visibility = View.VISIBLE
            videoRL.visibility = View.GONE
            // A new adapter and GridLayoutManager are built on every bind, so recycled rows never
            // keep another post's images. For example, 5 attachments fill one row of 3 and one row
            // of 2.
            val imgAdapter = DetailsInsideImgAdapter()
            imgRV.layoutManager = GridLayoutManager(context, 3)
            imgRV.adapter = imgAdapter
            imgAdapter.setList(item?.attachments)
            // posi is the tapped image's index within the attachments, and it is passed with the
            // whole item to the preview screen.
            imgAdapter.setOnItemClickListener { _, _, posi ->
                PhotoInsideActivity.startIntent(context, posi, item)
            }
        } else {
            imgRV.visibility = View.GONE
            videoRL.visibility = View.VISIBLE
            cover_url.load(item?.coverUrl)
            // The video block is hidden again when coverUrl is null or empty, so such a post shows
            // no media area at all.
            if (TextUtils.isEmpty(item?.coverUrl))
                videoRL.visibility = View.GONE
        }
        // Passes touches on the grid to the row view, and the row's return value decides whether
        // the touch is consumed.
        imgRV.setOnTouchListener { v, event ->
            holder.itemView.onTouchEvent(event)
        }

        // 点赞
        val likeLL = holder.getView<LinearLayout>(R.id.like)
        val likeCountTV = holder.getView<TextView>(R.id.like_count)
        val likeIV = holder.getView<AppCompatImageView>(R.id.like_icon)
        // The icon reflects the like flag as it is at bind time.
        if (item?.like == "YES") {
            likeIV.setImageResource(R.drawable.liked)
        } else {
            likeIV.setImageResource(R.drawable.unlike)
        }
        likeLL.setOnClickListener {
            // The flag is read again at tap time, so after a successful toggle the next tap sends
            // the opposite request.
            if (item?.like == "YES") {
                UserRequest.cancelLike(
                    item.id.toString(),
                    object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            // Nothing changes unless succeed() returns a value, and the icon
                            // follows the server's like flag rather than an assumed result.
                            response?.succeed()?.let {
                                if (it.like == "YES") {
                                    likeIV.setImageResource(R.drawable.liked)
                                } else {
                                    likeIV.setImageResource(R.drawable.unlike)
                                }
                                // The item is updated in place, so rebinding after scrolling keeps
                                // the server's state and count.
                                item.like = it.like
                                item.likeCount = it.likeCount
                                likeCountTV.text = it.likeCount
                                // LikeEvent(1) is posted on the default EventBus after every
                                // successful change, in both directions.
                                EventBus.getDefault().post(LikeEvent(1))
                            }
                        }
                    })
            } else {
                UserRequest.like(
                    item?.id.toString(),
                    object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            response?.succeed()?.let {
                                if (it.like == "YES") {
                                    likeIV.setImageResource(R.drawable.liked)
                                } else {
                                    likeIV.setImageResource(R.drawable.unlike)
                                }
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                likeCountTV.text = it.likeCount
                                EventBus.getDefault().post(LikeEvent(1))
                            }
                        }
                    })
            }
        }


        // 评论
        holder.getView<LinearLayout>(R.id.comment).setOnClickListener {

            // Opens the detail screen for this post's id, and the Activity cast throws if the
            // adapter's context is not an Activity.
            DetailsInsideActivity.startIntent(context as Activity, item?.id.toString(), true)

        }

        // 更多
        holder.getView<AppCompatImageView>(R.id.more)
            .setOnClickListener { showMoreDialog(item) }

        //点击分享，显示图片或直接分享网页
        holder.getView<AppCompatImageView>(R.id.share).setOnClickListener {
            var sharePictureView: SharePictureView?
            if (item == null) {
                CompatApplication.appInstance.showShareDialogUrlPath(item, null)
            } else {
                // The hidden share view in this row is filled with the post first, so doShareImage
                // renders this post before its result goes to the share dialog.
                sharePictureView = holder.getView(R.id.sharePictureView)
                sharePictureView.setData(item)
                CompatApplication.appInstance.showShareDialogUrlPath(item, sharePictureView.doShareImage())
            }
        }

    }

    private fun showMoreDialog(item: PublicContents?) {
        // The third argument is true when createdById equals the logged-in user's id. With no user
        // logged in the right side is null, so it is true only if createdById is also null.
        val moreDialog = MoreDialog(context as Activity,
            item?.favourite,
            item?.createdById == LoginManager.getInstance().user?.id
        )
        moreDialog.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickReport() {
                ReportActivity.startIntent(context as Activity, item?.createdById?.toString())
            }

            override fun onClickCollection() {
                // Uses the same tap-time toggle as likes, but only item.favourite changes here,
                // with no view in the row updated.
                if (item?.favourite == "YES") {
                    UserRequest.removeFromFavourite(
                        item.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                response?.succeed()?.let {
                                    item.favourite = it.favourite
                                    // FavouriteEvent(1) is posted after every successful add or
                                    // remove.
                                    EventBus.getDefault().post(FavouriteEvent(1))
                                }
                            }
                        })
                } else {
                    UserRequest.addToFavourite(
                        item?.id.toString(),
                        object : DialogCallback<PublicContents>(context, false) {
                            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                                response?.succeed()?.let {
                                    item?.favourite = it.favourite
                                    EventBus.getDefault().post(FavouriteEvent(1))
                                }
                            }
                        })
                }
            }

            override fun onClickDelete() {
                // Passes the item's current position in the adapter data, looked up at tap time,
                // so earlier removals do not leave it out of date.
                mListener?.deleteItemListener(getItemPosition(item))
            }
        })
        // Shows the dialog through the XPopup builder on the Activity context, with
        // autoOpenSoftInput enabled.
        XPopup.Builder(context as Activity).autoOpenSoftInput(true)
            .asCustom(moreDialog).show()
    }
}
