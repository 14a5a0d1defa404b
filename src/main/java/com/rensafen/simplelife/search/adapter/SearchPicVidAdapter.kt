/*
 * Binds one picture or video search result to a list row. It sizes and loads the image, fills the
 * author, circle label, text and like count, and wires a like toggle. For items of type "PIC" that
 * have attachments, the first attachment sets both the image height and the URL; every other case
 * loads coverUrl. Tapping the like row calls UserRequest.cancelLike or UserRequest.like, chosen by
 * the item's current like flag. It then copies the server's like state and count back into the
 * item and posts a LikeEvent through EventBus.
 */
package com.rensafen.simplelife.search.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.sunfusheng.progress.GlideApp
import com.sunfusheng.widget.NiceImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicContents
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

class SearchPicVidAdapter : BaseQuickAdapter<PublicContents, BaseViewHolder>(R.layout.item_search_pic_vid, null) {

    override fun convert(holder: BaseViewHolder, item: PublicContents) {
        val image = holder.getView<NiceImageView>(R.id.image)
        if (item?.type == "PIC") {
            if ((item?.attachments?.size ?: 0) > 0) {
                val layoutParams = image.layoutParams
                // Height is the width divided by the first attachment's ratio: a width of 300 px
                // with ratio 1.5 gives 200 px. With no ratio, the height falls back to
                // WRAP_CONTENT. The width comes from layoutParams.width, so the result is a pixel
                // height only when that width holds a pixel size.
                layoutParams.height = item?.attachments?.get(0)?.ratio?.let {
                    (layoutParams.width.toDouble() / (item?.attachments?.get(0)?.ratio
                        ?: 1.0)).toInt()
                } ?: ViewGroup.LayoutParams.WRAP_CONTENT
                image.layoutParams = layoutParams
                GlideApp.with(context).load(item?.attachments?.get(0)?.attachmentUrl)
                    .into(image)
            } else {
                GlideApp.with(context).load(item?.coverUrl).into(image)
            }
        } else {
            GlideApp.with(context).load(item?.coverUrl).into(image)
        }
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar)
        // Rows are recycled, so visibility is set in both cases. A null or empty circleName hides
        // the whole label row.
        holder.getView<LinearLayout>(R.id.circle_label_lay).visibility = if (item?.circleName.isNullOrEmpty()) View.GONE else View.VISIBLE

        holder.setText(R.id.user_name, item?.createdByName)
            .setText(R.id.circle_label, item?.circleName)
            .setText(R.id.content, item?.content)
            .setText(R.id.like_tv, item?.likeCount)

        val likeLayout = holder.getView<LinearLayout>(R.id.like_lay)
        val likeText = holder.getView<TextView>(R.id.like_tv)
        val likeImg = holder.getView<AppCompatImageView>(R.id.like_img)
        // Only the exact string "YES" shows the liked icon. Null or any other value shows the
        // unliked one.
        if ((item?.like ?: "") == "YES") {
            likeImg.setImageResource(R.drawable.liked)
        } else {
            likeImg.setImageResource(R.drawable.unlike)
        }

        // The branch reads item.like at click time, not at bind time, so a tap after a successful
        // callback goes the other way. A failed or null response changes nothing: not the icon,
        // the count or the item.
        likeLayout.setOnClickListener {
            if (item?.like == "YES") {
                UserRequest.cancelLike(item?.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String?>?) {
                        response?.succeed()?.let {
                            // The icon follows the like value the server returns rather than
                            // flipping the local value.
                            if (it.like == "YES") {
                                likeImg.setImageResource(R.drawable.liked)
                            } else {
                                likeImg.setImageResource(R.drawable.unlike)
                            }
                            item?.like = it.like // 赋值给list
                            item?.likeCount = it.likeCount
                            likeText.text = it?.likeCount
                            // The same LikeEvent(1) is posted after both a like and an unlike.
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            } else {
                UserRequest.like(item?.id.toString(), object : DialogCallback<PublicContents>(context, false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String?>?) {
                        response?.succeed()?.let {
                            if (it.like == "YES") {
                                likeImg.setImageResource(R.drawable.liked)
                            } else {
                                likeImg.setImageResource(R.drawable.unlike)
                            }
                            item?.like = it.like // 赋值给list
                            item?.likeCount = it.likeCount
                            likeText.text = it?.likeCount
                            EventBus.getDefault().post(LikeEvent(1))
                        }
                    }
                })
            }
        }
    }

}
