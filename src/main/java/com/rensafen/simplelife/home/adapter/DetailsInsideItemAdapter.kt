/*
 * Binds each comment of a content item into a row: avatar, nickname, like count, time, an author
 * label and the comment text, with a reply target's name colored apart when present. The content
 * id and author id must be set through the two setters before rows are bound, because convert
 * reads both on every bind. Tapping the like button sends a like or cancel-like request chosen by
 * the item's current flag. The server's reply is written back onto the same Comment and into the
 * row's views.
 */
package com.rensafen.simplelife.home.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils

class DetailsInsideItemAdapter : BaseQuickAdapter<Comment, BaseViewHolder>(R.layout.item_details_inside_item, null) {

    private var authorId: String? = null  //作者ID

    private var mId: String? = null //内容的id

    /**
     * Only stored here; rows already on screen keep using the old value until they are bound
     * again.
     */
    fun setContentId(id: String?) {
        mId = id
    }

    fun setAuthorId(id: String?) {
        authorId = id
    }

    /**
     * Runs for each row as it is bound or recycled, so each view state below is set in both
     * branches of every choice to clear what an earlier comment left behind.
     */
    override fun convert(holder: BaseViewHolder, item: Comment) {
        holder.getView<GlideImageView>(R.id.avatar).loadCircle(item?.createdByAvatar, R.mipmap.ic_launcher_round)

        val fabulousBtn = holder.getView<AppCompatImageView>(R.id.fabulous_btn)
        // Only the exact string "YES" counts as liked; null or any other value shows the unliked
        // icon.
        if (item?.like == "YES") {
            fabulousBtn.setImageResource(R.drawable.comments_yes)
        } else {
            fabulousBtn.setImageResource(R.drawable.comments_no)
        }
        // The listener is replaced on every bind and captures this row's item and holder, so the
        // request sent depends on the flag at tap time, not at bind time.
        fabulousBtn.setOnClickListener {
            if (item?.like == "YES") {
                // Sends the content id stored by setContentId together with this comment's id; if
                // no content id was set, null is passed.
                UserRequest.authContentsCommentsCancelLike(mId,item?.id,object : DialogCallback<Comment>(context){
                    override fun onResponse(response: SimpleResponse<Comment, String>?) {
                        response?.let {
                            // When succeed() yields null, the row and the item are left unchanged.
                            val comment = it.succeed()
                            comment?.let {
                                // Storing the server's flag and count on the item makes the next
                                // tap send the opposite request and keeps a rebind of this row
                                // consistent.
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                if (it.like == "YES") {
                                    fabulousBtn.setImageResource(R.drawable.comments_yes)
                                } else {
                                    fabulousBtn.setImageResource(R.drawable.comments_no)
                                }
                                holder.setText(R.id.fabulous_count, it.likeCount.toString())
                            }
                        }
                    }

                })
            } else {
                UserRequest.authContentsCommentsLike(mId,item?.id,object : DialogCallback<Comment>(context){
                    override fun onResponse(response: SimpleResponse<Comment, String>?) {
                        response?.let {
                            val comment = it.succeed()
                            comment?.let {
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                if (it.like == "YES") {
                                    fabulousBtn.setImageResource(R.drawable.comments_yes)
                                } else {
                                    fabulousBtn.setImageResource(R.drawable.comments_no)
                                }
                                holder.setText(R.id.fabulous_count, it.likeCount.toString())
                            }
                        }
                    }

                })
            }
        }
        val author = holder.getView<TextView>(R.id.author)
        // Kotlin == treats two nulls as equal, so while no author id is set, a comment with no
        // creator id still shows the author label.
        if (authorId == item?.createdById) {
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        holder.setText(R.id.nickname, item?.createdByName)
            .setText(R.id.fabulous_count, item?.likeCount.toString())
            .setText(R.id.time, item?.createdOn)
        val content = holder.getView<TextView>(R.id.content)
        val builder = StringBuffer()
        // isEmpty is true for both a null and an empty name, so either case shows the plain
        // comment.
        if (TextUtils.isEmpty(item?.replyToUserName)) {
            // A null content is appended as the text "null", as StringBuffer does for a null
            // string.
            builder.append(item?.content)
            val spannableString = SpannableString(builder.toString())
            // The whole text is black; in the reply branch a second span overrides part of it.
            spannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            content.text = spannableString
        } else {
            // The text is built as reply prefix, space, name, space, content. The colored span
            // uses fixed offsets from 2 to 3 plus the name length, so for a name "Ann" it covers
            // indexes 2 to 5. That matches the separating space and the name only when the prefix
            // string is two characters long.
            builder.append(ResUtils.getStringFromResource(R.string.home_reply))
            builder.append(" ")
            builder.append(item?.replyToUserName)
            builder.append(" ")
            builder.append(item?.content)
            val spannableString = SpannableString(builder.toString())
            spannableString.setSpan(ForegroundColorSpan(Color.BLACK), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // 被回复的用户名使用单独的颜色
            spannableString.setSpan(
                ForegroundColorSpan(
                    ResUtils.getColorFromResource(
                        R.color.color_5A5A5A
                    )
                ),
                2,
                (3 + (item?.replyToUserName?.length ?: 0)),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            content.text = spannableString
        }
    }

}
