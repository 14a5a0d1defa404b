/*
 * Binds discover feed cards: author name, text, like count and like icon, a play badge for any
 * type other than "PIC", and a cover or first-attachment image. Cards with contentType "1" also
 * show the bottom area with the creator's circular avatar and an optional circle name, and their
 * image height follows the first attachment's ratio. Other cards hide that area and load the media
 * or cover URL. Tapping the like area sends a like or cancel request chosen by the item's current
 * flag, then writes the returned flag and count back onto the same PublicContents and into the
 * card's views.
 */
package com.rensafen.simplelife.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.sunfusheng.progress.GlideApp
import com.sunfusheng.widget.NiceImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicContents
import com.zwlee.network.simple.SimpleResponse

class DiscoverWonderfulAdapter : BaseQuickAdapter<PublicContents, BaseViewHolder>(R.layout.item_home_discover_wonderful, null) {

    override fun convert(holder: BaseViewHolder, item: PublicContents) {
        val bottomLayout = holder.getView<RelativeLayout>(R.id.bottom_layout)
        // Only the exact type "PIC" hides the play badge; null or any other type shows it.
        if (item?.type == "PIC") {
            holder.getView<AppCompatImageView>(R.id.play).visibility = View.GONE
        } else {
            holder.getView<AppCompatImageView>(R.id.play).visibility = View.VISIBLE
        }
        holder.setText(R.id.nickname, item?.createdByName)
            .setText(R.id.content, item?.content)
            .setText(R.id.like_and_comments_num, item?.likeCount)

        val likeLayout = holder.getView<LinearLayout>(R.id.like_layout)
        val likeCountTv = holder.getView<TextView>(R.id.like_and_comments_num) //点赞数
        val likeImg = holder.getView<AppCompatImageView>(R.id.like_image)
        if (item?.like == "YES") {
            likeImg.setImageResource(R.drawable.liked)
        } else {
            likeImg.setImageResource(R.drawable.unlike)
        }
        //点赞
        likeLayout.setOnClickListener {
            // The flag is read at tap time and the callbacks update it, so repeated successful
            // taps alternate between the two requests.
            if (item?.like == "YES") {
                // A null id is sent as the string "null", since toString on a null value gives
                // that text.
                UserRequest.cancelLike((item?.id).toString(), object : DialogCallback<PublicContents>(context,false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.let {
                            // When succeed() yields null, the card and the item stay as they were.
                            val succeed = it.succeed()
                            succeed?.let {
                                if (it.like == "YES") {
                                    likeImg.setImageResource(R.drawable.liked)
                                } else {
                                    likeImg.setImageResource(R.drawable.unlike)
                                }
                                // Storing the server's flag and count on the item makes the next
                                // tap send the opposite request and a rebind show the count.
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                likeCountTv.text = it.likeCount
                            }
                        }
                    }
                })
            } else {
                UserRequest.like((item?.id).toString(), object : DialogCallback<PublicContents>(context,false) {
                    override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                        response?.let {
                            val succeed = it.succeed()
                            succeed?.let {
                                if (it.like == "YES") {
                                    likeImg.setImageResource(R.drawable.liked)
                                } else {
                                    likeImg.setImageResource(R.drawable.unlike)
                                }
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                likeCountTv.text = it.likeCount
                            }
                        }
                    }
                })
            }
        }
        // Rows are recycled, so a height fixed by an earlier card's ratio is undone first.
        holder.getView<NiceImageView>(R.id.image).let { it.layoutParams = it.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT } }
        // Any contentType other than "1", including null, takes the simpler branch below.
        if (item?.contentType == "1") {
            bottomLayout.visibility = View.VISIBLE
            val image: NiceImageView = holder.getView(R.id.image)
            if (item?.type == "PIC") {
                // A null attachment list counts as zero attachments, so the card falls back to the
                // cover image.
                if ((item?.attachments?.size ?: 0) > 0) {
                    val lp = image.layoutParams
                    val ratio: Double? = item?.attachments?.get(0)?.ratio
                    if (ratio != null) {
                        // Height is width divided by the ratio: a width of 300 with ratio 1.5
                        // gives 200. This needs lp.width to be a pixel size rather than a layout
                        // constant such as MATCH_PARENT.
                        lp.height =
                            (lp.width / (if (item?.attachments == null) 1.0 else item?.attachments?.get(0)?.ratio
                                ?: 1.0)).toInt()
                    } else {
                        // Without a ratio the height stays content-sized, matching the reset
                        // above.
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    image.layoutParams = lp
                    // Only the first attachment is loaded into the card, even when there are
                    // several.
                    GlideApp.with(context).load(item?.attachments?.get(0)?.attachmentUrl).into(image)
                } else {
                    GlideApp.with(context).load(item?.coverUrl).into(image)
                }
            } else {
                GlideApp.with(context).load(item?.coverUrl).into(image)
            }
            holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar)
            val circleNameLayout = holder.getView<LinearLayout>(R.id.circle_name_layout)
            // Both null and empty circle names hide the circle row.
            circleNameLayout.visibility = if (item?.circleName.isNullOrEmpty()) View.GONE else View.VISIBLE
            holder.setText(R.id.circle_name, item?.circleName)
        } else {
            bottomLayout.visibility = View.GONE
            val image: NiceImageView = holder.getView(R.id.image)
            // These cards show the launcher icon as the avatar instead of the creator's avatar.
            holder.getView<GlideImageView>(R.id.avatar).loadDrawable(R.mipmap.ic_launcher_round)
            if (item?.type == "PIC") {
                // Picture cards of this kind load mediaUrl rather than an attachment, and keep the
                // content-sized height from the reset.
                GlideApp.with(context).load(item?.mediaUrl).into(image)
            } else {
                GlideApp.with(context).load(item?.coverUrl).into(image)
            }
        }
    }
}
