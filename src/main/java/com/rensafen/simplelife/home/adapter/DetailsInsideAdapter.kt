/*
 * Binds each top-level comment of a content item into a row with its avatar, name, time, like icon
 * and count, expandable body and a nested reply list run by DetailsInsideItemAdapter. The like
 * button sends a like or cancel request and redraws from the comment the server returns. Tapping
 * the header or a reply opens a CommentMoreDialog offering delete or reply, and replies are typed
 * in a CommentPopup. mId and authorId should be set before rows bind, since each request and each
 * nested adapter reads them. Top-level deletes and confirmed replies are reported through the
 * OnComments listener, and replies also post a CommentTwoEvent carrying type.
 */
package com.rensafen.simplelife.home.adapter

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.event.CommentTwoEvent
import com.rensafen.simplelife.home.widget.CommentMoreDialog
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.widget.expandabletextview.ExpandableTextView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

/**
 * activity is used only to start profile screens from the avatar, and type only goes into the
 * CommentTwoEvent posted after a reply; type defaults to 1.
 */
class DetailsInsideAdapter(val activity: Activity, val type: Int = 1) :
    BaseQuickAdapter<Comment, BaseViewHolder>(R.layout.item_details_inside, null), LoadMoreModule {
    /**
     * Content id sent with every like, delete and reply request. The nested adapter copies it when
     * a row binds, while click handlers read it when the request is made.
     */
    var mId: String? = null
    /**
     * Compared with each comment's createdById to show the author badge, and copied into each
     * nested adapter.
     */
    private var authorId: String? = null
    fun setContentId(id: String?) {
        mId = id
    }

    fun setAuthorId(id: String?) {
        authorId = id
    }

    /**
     * Every bind rebuilds all listeners and a new nested adapter. A change made by a click must
     * therefore be written back into item, or a recycled rebind shows the old state.
     */
    override fun convert(helper: BaseViewHolder, item: Comment) {
        val image = helper.getView<GlideImageView>(R.id.inside_icon)
        image.loadCircle(item?.createdByAvatar, R.mipmap.ic_launcher_round)
        val likeButton = helper.getView<AppCompatImageView>(R.id.fabulous_btn)
        // Only the exact string "YES" counts as liked. Any other value, including null, shows the
        // unliked icon.
        if (item?.like == "YES") {
            likeButton.setImageResource(R.drawable.comments_yes)
        } else {
            likeButton.setImageResource(R.drawable.comments_no)
        }
        // The branch is chosen from item.like when the tap happens, not at bind. After a like
        // succeeds and the server returns "YES", item.like holds "YES", so the next tap cancels.
        likeButton.setOnClickListener {
            if (!LoginManager.getInstance().isLogin) {
                CompatApplication.appInstance.showLoginDialog()
                return@setOnClickListener
            }
            if (item?.like == "YES") {
                // Neither branch flips the state locally; item, icon and count take the server's
                // like and likeCount. When succeed() yields null, the row stays as it was.
                UserRequest.authContentsCommentsCancelLike(
                    mId,
                    item?.id,
                    object : DialogCallback<Comment>(context) {
                        override fun onResponse(response: SimpleResponse<Comment, String>?) {
                            response?.succeed()?.let {
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                if (it.like == "YES") {
                                    likeButton.setImageResource(R.drawable.comments_yes)
                                } else {
                                    likeButton.setImageResource(R.drawable.comments_no)
                                }
                                helper.setText(R.id.fabulous_count, it.likeCount.toString())
                            }
                        }
                    })
            } else {
                // Liking follows the same update path as cancelling; only the request differs.
                UserRequest.authContentsCommentsLike(
                    mId,
                    item?.id,
                    object : DialogCallback<Comment>(context) {
                        override fun onResponse(response: SimpleResponse<Comment, String>?) {
                            response?.succeed()?.let {
                                item?.like = it.like
                                item?.likeCount = it.likeCount
                                if (it.like == "YES") {
                                    likeButton.setImageResource(R.drawable.comments_yes)
                                } else {
                                    likeButton.setImageResource(R.drawable.comments_no)
                                }
                                helper.setText(R.id.fabulous_count, it.likeCount.toString())
                            }
                        }
                    })
            }
        }
        val tvAuthor = helper.getView<TextView>(R.id.author)
        // The badge is shown only on comments written by the content's author, as given by
        // setAuthorId.
        if (authorId == item?.createdById) {
            tvAuthor.visibility = View.VISIBLE
        } else {
            tvAuthor.visibility = View.GONE
        }
        helper.setText(R.id.inside_name, item?.createdByName)
            .setText(R.id.fabulous_count, item?.likeCount.toString())
            .setText(R.id.time, item?.createdOn)
        val contentView = helper.getView<ExpandableTextView>(R.id.content)
        contentView.setContent(item?.content)
        val rv = helper.getView<RecyclerView>(R.id.rv_comment)
        // The nested adapter gets mId and authorId before any list is set, so its rows can make
        // their own requests.
        val insideItemAdapter = DetailsInsideItemAdapter()
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = insideItemAdapter
        insideItemAdapter.setContentId(mId)
        insideItemAdapter.setAuthorId(authorId)
        // With a null or empty reply list the nested list is hidden and setList is skipped,
        // leaving the new adapter empty.
        if (item?.comments == null || item?.comments!!.size <= 0) {
            rv.visibility = View.GONE
        } else {
            rv.visibility = View.VISIBLE
            insideItemAdapter.setList(item?.comments)
        }
        // Taps on a nested reply are checked for login first. position indexes
        // insideItemAdapter.data at the time of the tap.
        insideItemAdapter.setOnItemClickListener { adapter, view, position ->
            if (!LoginManager.getInstance().isLogin()) {
                CompatApplication.appInstance.showLoginDialog()
                return@setOnItemClickListener
            }
            // The flag is true when the logged-in user's id, as a string, equals the tapped
            // reply's creator id.
            val commentMoreDialog = CommentMoreDialog(
                context as Activity, insideItemAdapter.data[position].createdById == LoginManager.getInstance()
                    .user.id.toString()
            )
            commentMoreDialog.setClickPopListener(object :
                CommentMoreDialog.OnClickPop {
                override fun onClickDelete() {
                    // The reply's id is read from the nested data when the dialog's delete is
                    // chosen, using the position captured at the tap.
                    val id = (insideItemAdapter.data[position]).id
                    UserRequest.commentsDelete(mId, id, object : DialogCallback<String>(context) {
                        override fun onResponse(response: SimpleResponse<String, String>?) {
                            if (response != null && response.isSucceed) {
                                // The reply is removed locally only after the server reports
                                // success, from the row and from the item a rebind reads.
                                insideItemAdapter.removeAt(position)
                                item?.comments = ArrayList(insideItemAdapter.data)
                            }
                        }
                    })
                }

                // Replying to a reply sends the tapped reply's id as replyToCommentId, with a null
                // id sent as an empty string.
                override fun onClickReply() {
                    val id = (insideItemAdapter.data[position]).id
                    val popup = CommentPopup(context)
                    popup.setClickPopListener(object : CommentPopup.OnClickPop {
                        override fun onClickConfirm(content: String) {
                            popup.dismiss()
                            val map: HashMap<String, String> = HashMap()
                            map["replyToCommentId"] = id ?: ""
                            map["content"] = content
                            UserRequest.authContentsComments(
                                mId,
                                map,
                                object : DialogCallback<Comment>(context) {
                                    override fun onResponse(response: SimpleResponse<Comment, String>?) {
                                        response?.succeed()?.let {
                                            // The new reply is appended to this row's nested list
                                            // and to the item's replies, which a rebind reads.
                                            // Other screens learn of it through the listener and
                                            // the posted event.
                                            insideItemAdapter.addData(it)
                                            item?.comments = ArrayList(insideItemAdapter.data)
                                            onClickListener?.onClickConfirm()
                                            EventBus.getDefault().post(CommentTwoEvent(type))
                                        }
                                    }
                                })
                        }
                    })
                    // The input popup opens with the soft keyboard already raised.
                    XPopup.Builder(context)
                        .autoOpenSoftInput(true)
                        .asCustom(popup)
                        .show()
                }
            })
            XPopup.Builder(context)
                .autoOpenSoftInput(true)
                .asCustom(commentMoreDialog)
                .show()
        }
        // A tap on the header acts on the top-level comment. The dialog flag is true when the
        // logged-in user's id, as a string, equals this comment's creator id.
        helper.getView<ConstraintLayout>(R.id.top_layout).setOnClickListener {
            if (!LoginManager.getInstance().isLogin()) {
                CompatApplication.appInstance.showLoginDialog()
                return@setOnClickListener
            }
            val commentMoreDialog = CommentMoreDialog(
                context as Activity, item?.createdById == LoginManager.getInstance()
                    .user.id.toString()
            )
            commentMoreDialog.setClickPopListener(object :
                CommentMoreDialog.OnClickPop {
                override fun onClickDelete() {
                    // No request is made here. The listener gets the row's adapter position and
                    // the id as a string, so a null id arrives as "null".
                    if (onClickListener != null) {
                        onClickListener?.onClickDelete(getItemPosition(item), item?.id.toString())
                    }
                }

                override fun onClickReply() {
                    val id = item?.id
                    val popup = CommentPopup(context)
                    popup.setClickPopListener(object : CommentPopup.OnClickPop {
                        override fun onClickConfirm(content: String) {
                            popup.dismiss()
                            val map: HashMap<String, String> = HashMap()
                            map["replyToCommentId"] = id ?: ""
                            map["content"] = content
                            UserRequest.authContentsComments(
                                mId,
                                map,
                                object : DialogCallback<Comment>(context) {
                                    override fun onResponse(response: SimpleResponse<Comment, String>?) {
                                        response?.succeed()?.let {
                                            // A comment that had no replies has its nested list
                                            // hidden at bind, so it is shown before the first
                                            // reply is added.
                                            if (rv.visibility == View.GONE) {
                                                rv.visibility = View.VISIBLE
                                            }
                                            insideItemAdapter.addData(it)
                                            item?.comments = ArrayList(insideItemAdapter.data)
                                            // As on the reply-to-reply path, the listener and the
                                            // event run only after the local lists are updated.
                                            onClickListener?.onClickConfirm()
                                            EventBus.getDefault().post(CommentTwoEvent(type))
                                        }
                                    }
                                })
                        }
                    })
                    XPopup.Builder(context)
                        .autoOpenSoftInput(true)
                        .asCustom(popup)
                        .show()
                }
            })
            XPopup.Builder(context)
                .autoOpenSoftInput(true)
                .asCustom(commentMoreDialog)
                .show()
        }
        // Tapping the avatar opens the user's own page when their id string equals the creator id.
        // Otherwise it opens the publisher page for the creator id, with an empty string when that
        // id is null.
        image.setOnClickListener {
            if (LoginManager.getInstance().user?.id.toString() == item?.createdById) {
                MineActivity.startIntent(activity)
            } else {
                PublisherActivity.startIntent(
                    activity,
                    item?.createdById ?: ""
                )
            }
        }
    }

    /**
     * One listener slot; setOnClickListener and setOnCommentsListener both overwrite it, so the
     * last call wins.
     */
    private var onClickListener: OnComments? = null
    fun getOnClickListener(): OnComments? {
        return onClickListener
    }

    fun setOnClickListener(clickPopListener: OnComments?) {
        onClickListener = clickPopListener
    }

    fun setOnCommentsListener(clickPopListener: OnComments?) {
        onClickListener = clickPopListener
    }

    /**
     * onClickDelete receives a top-level comment's position and id for removal. onClickConfirm
     * runs after any reply, on a comment or on a reply, is posted successfully.
     */
    interface OnComments {
        fun onClickDelete(position: Int, id: String)
        fun onClickConfirm()
    }
}
