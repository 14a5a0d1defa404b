/*
 * Binds a user's collected posts into a list and wires each row's actions. A row shows the circle,
 * author, text, location and counts, then either a three-column image grid or a video cover,
 * depending on the post type. Likes and favourite removal go through UserRequest. When a like call
 * succeeds, the server's like state is written back into the item and a LikeEvent is posted. When
 * a favourite is removed, only the row's position is passed to the DeleteItemListener. Several
 * actions cast the adapter's context to Activity, so the list must live inside an Activity.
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
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class MyCollectionAdapter : BaseQuickAdapter<PublicContents, BaseViewHolder>(R.layout.item_my_collection, null) {

    /**
     * Receives the positions of rows removed from favourites; until setListener is called it is
     * null and removals go unreported.
     */
    private var mListener:DeleteItemListener?=null

    override fun convert(holder: BaseViewHolder, item: PublicContents) {
        (holder.getView<GlideImageView>(R.id.rid)).load(item?.circleLogoUrl,R.mipmap.ic_launcher)
        holder.getView<GlideImageView>(R.id.iconiv).loadCircle(item?.createdByAvatar)
        holder.getView<ExpandableTextView>(R.id.content).setContent(item?.content)
        holder.setText(R.id.circle_name, item?.circleName)
                .setText(R.id.name, item?.createdByName)
                .setText(R.id.time, item?.createdOn)
                .setText(R.id.location_tv, item?.region ?: item?.locationDesc)
                .setText(R.id.comment, item?.commentCount.toString())
                .setText(R.id.tag_tv, item?.likeCount.toString())

        val imageRecyclerView = holder.getView<RecyclerView>(R.id.imageRecyclerView)
        val videoLayout = holder.getView<RelativeLayout>(R.id.videoLayout)
        val videoIv = holder.getView<GlideImageView>(R.id.cover_url)

        // Only the type "PIC" shows the image grid; any other type shows the video layout, which
        // is hidden again when the cover URL is null or empty.
        if (item?.type == "PIC") {
            imageRecyclerView.visibility = View.VISIBLE
            videoLayout.visibility = View.GONE
            val adapter = DetailsInsideImgAdapter()
            // Three columns per row, so for example five attachments fill one full row and two
            // cells of a second.
            imageRecyclerView.layoutManager = GridLayoutManager(context, 3)
            imageRecyclerView.adapter = adapter
            adapter.setList(item!!.attachments)
            // The tapped image index is passed along with the whole post to the photo preview
            // screen.
            adapter.setOnItemClickListener { _, _, i ->
                PhotoInsideActivity.startIntent(context,i,item)
            }
        } else {
            imageRecyclerView.visibility = View.GONE
            videoLayout.visibility = View.VISIBLE
            videoIv.load(item?.coverUrl)
            if (TextUtils.isEmpty(item?.coverUrl)) {
                videoLayout.visibility = View.GONE
            }
        }

        // Touches on the image grid are handed to the row's own view, and the row's result decides
        // whether the event is consumed, so the grid area responds like the rest of the row.
        imageRecyclerView.setOnTouchListener { _, event ->
            holder.itemView.onTouchEvent(event)
        }

        val likeLayout = holder.getView<LinearLayout>(R.id.likeLayout)
        val likeTv = holder.getView<TextView>(R.id.tag_tv)
        val likeIv = holder.getView<AppCompatImageView>(R.id.tag_iv)
        if (item?.like ?: "" == "YES") likeIv.setImageResource(R.drawable.liked) else likeIv.setImageResource(R.drawable.unlike)

        // The request depends on the item's like state at click time: "YES" cancels the like, and
        // anything else adds one.
        likeLayout.setOnClickListener {
            val idStr = item?.id.toString()
            if (item?.like == "YES") {
                UserRequest.cancelLike(idStr, object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        // Nothing changes unless the call succeeds; then the icon, the item's like
                        // fields and the count text all take the server's values, so a later
                        // rebind shows the same state.
                        response?.succeed()?.let {
                            if (it.like == "YES") likeIv.setImageResource(R.drawable.liked) else likeIv.setImageResource(R.drawable.unlike)
                            item.like = it.like
                            item.likeCount = it.likeCount
                            likeTv.text = it.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            } else {
                UserRequest.like(idStr, object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.succeed()?.let {
                            if (it.like == "YES") likeIv.setImageResource(R.drawable.liked) else likeIv.setImageResource(R.drawable.unlike)
                            item?.like = it.like
                            item?.likeCount = it.likeCount
                            likeTv.text = it.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            }
        }

        // The post id is sent as a string; the cast fails unless the adapter's context is an
        // Activity.
        holder.getView<LinearLayout>(R.id.details).setOnClickListener {
            DetailsInsideActivity.startIntent(context as Activity, item?.id.toString(),true)
        }

        holder.getView<AppCompatImageView>(R.id.more).setOnClickListener {
            showMoreDialog(item)
        }

        //分享
        holder.getView<AppCompatImageView>(R.id.shareIv).setOnClickListener {
            if (item == null) {
                CompatApplication.appInstance.showShareDialogUrlPath(item,"")
            } else {
                // The row's SharePictureView is filled with this post first, so the image returned
                // by doShareImage shows this post; that result goes to the app-wide share dialog.
                val sharePictureView = holder.getView<SharePictureView>(R.id.sharePictureView)
                sharePictureView.setData(item)
                CompatApplication.appInstance.showShareDialogUrlPath(item,sharePictureView.doShareImage())
            }

        }
    }

    /**
     * The adapter never removes a row itself; taking the row out after a favourite is dropped is
     * left to this listener.
     */
    fun setListener(listener:DeleteItemListener){
        mListener = listener
    }

    /**
     * Builds a MoreDialog from the post's favourite state and shows it through XPopup, with the
     * soft keyboard set to open automatically.
     */
    private fun showMoreDialog(item: PublicContents?) {
        val alert = MoreDialog(context as Activity,item?.favourite)
        alert.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickCollection() {
                // Only a post already marked "YES" as favourite is removed; otherwise the click
                // does nothing.
                if (item?.favourite ?: "" == "YES") {
                    val idStr = item?.id.toString()
                    UserRequest.removeFromFavourite(idStr, object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            response?.succeed()?.let {
                                // The position is found when the response arrives, so it matches
                                // the row's current index even if earlier rows were removed
                                // meanwhile.
                                mListener?.deleteItemListener(getItemPosition(item))
                            }
                        }
                    })
                }
            }

            override fun onClickDelete() {

            }

            override fun onClickReport() {
                // Reports the post's author rather than the post, passing the creator id as a
                // string.
                ReportActivity.startIntent(context as Activity, item?.createdById?.toString())
            }
        })
        XPopup.Builder(context as Activity).autoOpenSoftInput(true)
                .asCustom(alert)
                .show()
    }

    interface DeleteItemListener {
        fun deleteItemListener(position:Int)
    }
}
