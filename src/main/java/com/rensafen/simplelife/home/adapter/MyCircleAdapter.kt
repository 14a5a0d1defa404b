/*
 * Binds each feed entry into an item_home_my_circle row, choosing between a full post layout and a
 * reduced one by whether contentType equals "1". The like and favourite toggles call UserRequest
 * and copy the server's returned state back into the bound PublicContents. Each toggle then posts
 * a LikeEvent or FavouriteEvent on the default EventBus so other screens can react. Picture posts
 * fill a nested three-column grid whose taps open a photo screen; other posts show a single cover
 * image. Deleting is left to the owner: the more dialog only reports the item's position to the
 * DeleteItemListener registered through setListener.
 */
package com.rensafen.simplelife.home.adapter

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
import com.rensafen.simplelife.ad.AdPhotoActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.home.widget.SharePictureView
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Attachments
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.widget.expandabletextview.ExpandableTextView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup

import org.greenrobot.eventbus.EventBus

/**
 * Starts with a null data list, so rows appear only after data is supplied through the base
 * adapter.
 */
class MyCircleAdapter : BaseQuickAdapter<PublicContents?, BaseViewHolder>(
    R.layout.item_home_my_circle, null
) {
    /**
     * Stays null until setListener is called; while it is null, the dialog's delete action does
     * nothing because of the safe call.
     */
    private var mListener: DeleteItemListener? = null
    /**
     * Row views are recycled, so both contentType branches set the visibility of every view they
     * toggle rather than relying on layout defaults.
     */
    override fun convert(holder: BaseViewHolder, item: PublicContents?) {

        val topLayout = holder.getView<LinearLayout>(R.id.top_layout)
        val likeLayout = holder.getView<LinearLayout>(R.id.like_layout)
        val likeCountTv = holder.getView<TextView>(R.id.like_count_tv)
        val likeImg = holder.getView<AppCompatImageView>(R.id.like_img)
        // Only the exact string "YES" counts as liked; null or any other value shows the unlike
        // icon.
        if (item?.like == "YES") {
            likeImg.setImageResource(R.drawable.liked)
        } else {
            likeImg.setImageResource(R.drawable.unlike)
        }
        // The branch is chosen when tapped, from the item's current like value, so it follows
        // earlier server updates rather than the state at bind time.
        likeLayout.setOnClickListener {
            if (item?.like == "YES") { // Cancel like
                UserRequest.cancelLike(item!!.id.toString(),
                    object : DialogCallback<PublicContents>(context, false) {
                        override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                            // When succeed() yields null, the icon, count and item are left
                            // unchanged. The icon comes from the server's answer, not a local
                            // flip.
                            response?.succeed()?.let {
                                if (it.like == "YES"){
                                    likeImg.setImageResource(R.drawable.liked)
                                }else{
                                    likeImg.setImageResource(R.drawable.unlike)
                                }
                                // Writing the returned value back means the next tap picks the
                                // opposite request. For example, cancelling a like that comes back
                                // as "NO" makes the following tap call like.
                                item!!.like = it.like
                                likeCountTv.text = it.likeCount
                                // The same LikeEvent(1) is posted for both liking and unliking.
                                EventBus.getDefault().post(LikeEvent(1))
                            }
                        }
                    }
                )
            } else { // add like
                UserRequest.like(item?.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.succeed()?.let {
                            if (it.like == "YES"){
                                likeImg.setImageResource(R.drawable.liked)
                            }else{
                                likeImg.setImageResource(R.drawable.unlike)
                            }
                            // Mirrors the cancel path: icon, stored like state and count all come
                            // from the response.
                            item?.like = it.like
                            likeCountTv.text = it.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            }

        }
        val detailLayout = holder.getView<LinearLayout>(R.id.details_layout)
        val moreImg = holder.getView<AppCompatImageView>(R.id.iv_more)
        val headImg = holder.getView<GlideImageView>(R.id.head_img)
        val nameTv = holder.getView<TextView>(R.id.name_tv)
        val textView = holder.getView<ExpandableTextView>(R.id.content)
        textView.setContent(item?.content)
        holder.setText(R.id.time_tv, item?.createdOn)
            .setText(R.id.like_count_tv, item?.likeCount.toString())
        val shareImg = holder.getView<AppCompatImageView>(R.id.item_message_share)

        val picList = holder.getView<RecyclerView>(R.id.listView)
        val coverLayout = holder.getView<RelativeLayout>(R.id.cover_layout)
        val coverImg = holder.getView<GlideImageView>(R.id.cover_url)
        // Only this branch wires the detail, more, share and like views; the other branch hides
        // them.
        if (item?.contentType == "1") {
            topLayout.visibility = View.VISIBLE
            likeLayout.visibility = View.VISIBLE
            detailLayout.visibility = View.VISIBLE
            moreImg.visibility = View.VISIBLE
            headImg.visibility = View.VISIBLE
            nameTv.visibility = View.VISIBLE
            shareImg.visibility = View.VISIBLE
            holder.getView<GlideImageView>(R.id.logo_img).load(item!!.circleLogoUrl, R.mipmap.ic_launcher)
            headImg.loadCircle(item!!.createdByAvatar)
            holder.setText(R.id.circle_name_tv, item!!.circleName)
                .setText(R.id.name_tv, item!!.createdByName)
                .setText(R.id.location_tv, item!!.locationDesc)
                .setText(R.id.comment_count_tv, item!!.commentCount.toString())
            // Overrides the VISIBLE set above, so the top bar is hidden whenever locationDesc is
            // null or empty.
            if (item!!.locationDesc.isNullOrEmpty()){
                holder.getView<LinearLayout>(R.id.top_layout).visibility = View.GONE
            }else{
                holder.getView<LinearLayout>(R.id.top_layout).visibility = View.VISIBLE
            }
            // A new image adapter and a three-column grid manager are attached on every bind,
            // replacing whatever the recycled row held.
            if (item!!.type == "PIC") {
                picList.visibility = View.VISIBLE
                coverLayout.visibility = View.GONE
                val adapter = DetailsInsideImgAdapter()
                val gridLayoutManager = GridLayoutManager(context, 3)
                picList.layoutManager = gridLayoutManager
                picList.adapter = adapter
                adapter.setList(item!!.attachments)
                // Passes the tapped image's index and the whole item, so the viewer can page
                // through all attachments.
                adapter.setOnItemClickListener { adapter, _, position ->
                    PhotoInsideActivity.startIntent(
                        context,
                        position,
                        item
                    )

                }
            } else {
                picList.visibility = View.GONE
                coverLayout.visibility = View.VISIBLE
                // The cover is loaded first, then its container is hidden if coverUrl is null or
                // empty.
                coverImg.load(item!!.coverUrl)
                if (TextUtils.isEmpty(item!!.coverUrl)){
                    coverLayout.visibility = View.GONE
                }
            }
            // Touches on the nested grid are passed to the row's itemView, and its result is
            // returned, so touching the picture area also reaches the row.
            picList.setOnTouchListener { v, event -> holder.itemView.onTouchEvent(event) }
            detailLayout.setOnClickListener {
                // Opens the detail screen with the item id as a string and the flag true.
                DetailsInsideActivity.startIntent(
                    context as Activity,
                    item!!.id.toString(),true
                )
            }
            moreImg.setOnClickListener {
                showMoreDialog(item)
            }

            shareImg.setOnClickListener {
                // The share image is produced from a SharePictureView inside the row after it is
                // filled with this item.
                val sharePictureView = holder.getView<SharePictureView>(R.id.share_picture_view)
                sharePictureView.setData(item)
                CompatApplication.appInstance.showShareDialogUrlPath(item, sharePictureView.doShareImage())
            }
        } else {
            topLayout.visibility = View.GONE
            likeLayout.visibility = View.GONE
            detailLayout.visibility = View.GONE
            moreImg.visibility = View.GONE
            headImg.visibility = View.GONE
            nameTv.visibility = View.GONE
            shareImg.visibility = View.GONE
            holder.getView<GlideImageView>(R.id.logo_img).load("", R.mipmap.ic_launcher)
            // In this layout the circle-name slot shows the creator's name instead.
            holder.setText(R.id.circle_name_tv, item?.createdByName)
            if (item?.type == "PIC") {
                picList.visibility = View.VISIBLE
                coverLayout.visibility = View.GONE
                val adapter = DetailsInsideImgAdapter()
                val gridLayoutManager = GridLayoutManager(context, 3)
                picList.layoutManager = gridLayoutManager
                picList.adapter = adapter
                // A one-element attachment list is built from mediaUrl so the same grid adapter
                // can show a single picture.
                val list = mutableListOf<Attachments>()
                val attachments = Attachments()
                attachments.attachmentUrl = item!!.mediaUrl
                list.add(attachments)
                adapter.setList(list)
                // Always opens at index 0, since the list holds only that one picture.
                adapter.setOnItemClickListener { adapter, _, position ->
                   AdPhotoActivity.startIntent(
                        context,
                        0,
                        item
                    )
                }
            } else {
                picList.visibility = View.GONE
                coverLayout.visibility = View.VISIBLE
                coverImg.load(item?.coverUrl)
                if (TextUtils.isEmpty(item?.mediaUrl)){
                    coverLayout.visibility = View.GONE
                }
            }
            picList.setOnTouchListener { v, event -> holder.itemView.onTouchEvent(event) }
        }
    }

    //更多操作
    private fun showMoreDialog(item: PublicContents?) {
        val mMoreDialog = MoreDialog(
                context as Activity,
                item?.favourite,
                item?.createdById == LoginManager.getInstance().user.id
        )
        mMoreDialog.setClickPopListener(object : MoreDialog.OnClickPop{
            // Only the position is handed out, looked up with getItemPosition; removing the row is
            // up to the listener.
            override fun onClickDelete() {
                mListener?.deleteItemListener(this@MyCircleAdapter.getItemPosition(item))
            }

            override fun onClickCollection() {
               // Works like the like toggle: the request depends on the current favourite value,
               // and the returned value is stored back before FavouriteEvent(1) is posted.
               if (item?.favourite == "YES"){
                   UserRequest.removeFromFavourite(item!!.id.toString(),object:DialogCallback<PublicContents>(context, false){
                       override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                           response?.succeed()?.let {
                               item!!.favourite = it.favourite
                               EventBus.getDefault().post(FavouriteEvent(1))
                           }
                       }
                   })
               }else{
                   UserRequest.addToFavourite(item?.id.toString(),object:DialogCallback<PublicContents>(context, false){
                       override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                           response?.succeed()?.let {
                               item?.favourite = it.favourite
                               EventBus.getDefault().post(FavouriteEvent(1))
                           }
                       }
                   })
               }
            }

            override fun onClickReport() {
                // Passes the creator's id, not the post id, as a nullable string.
                ReportActivity.startIntent(context as Activity, item?.createdById?.toString())
            }
        })
        XPopup.Builder(context)
            .autoOpenSoftInput(true)
            .asCustom(mMoreDialog)
            .show()
    }


    /**
     * Implemented by the owner of the list to remove an entry at the given adapter position.
     */
    interface DeleteItemListener {
        fun deleteItemListener(position: Int)
    }

    /**
     * Replaces any earlier listener; passing null turns delete taps into no-ops.
     */
    fun setListener(listener: DeleteItemListener?) {
        this.mListener = listener
    }
}
