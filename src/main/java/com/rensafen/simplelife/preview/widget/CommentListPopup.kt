/*
 * A bottom popup that shows a content item's comments as a paged list and lets the user post or
 * delete comments. The first page loads when the popup is created; later pages arrive through the
 * adapter's load-more footer, and pageNo is shared state between the listener that advances it and
 * the request callback that rolls it back on failure. Posting goes through a separate input popup,
 * which appears only for logged-in users; a new comment is put at the top of the list. Every
 * request callback ends by setting the empty-list notice from the adapter's item count.
 */
package com.rensafen.simplelife.preview.widget

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.adapter.DetailsInsideAdapter
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.network.response.ContentsCommentsResponse
import com.rensafen.simplelife.widget.LoadingView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup
import com.zwlee.xpopup.core.BottomPopupView

import org.greenrobot.eventbus.EventBus

/**
 * mId is the content id sent with every list, post and delete request; it is nullable and passed
 * on unchecked.
 */
class CommentListPopup(context: Context, private val mId: String?) : BottomPopupView(context) {
    private var pageNo = 1
    private var mAdapter: DetailsInsideAdapter? = null
    var onClickListener: OnClickPop? = null

    override fun getImplLayoutId(): Int {
        return R.layout.view_comment_list_popup
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = LinearLayoutManager(context)
        // The cast needs the popup to be built with an Activity context, or it throws
        // ClassCastException.
        mAdapter = DetailsInsideAdapter(context as Activity, 3)
        mAdapter?.setOnCommentsListener(object : DetailsInsideAdapter.OnComments {
            override fun onClickConfirm() {
                onClickListener?.onClickConfirm()
            }

            override fun onClickDelete(position: Int, id: String) {
                // Deletion sends both the content id and the comment id, and the row is removed
                // only after the server reports success.
                UserRequest.commentsDelete(mId, id, object : DialogCallback<String>(context) {
                    override fun onResponse(response: SimpleResponse<String, String>?) {
                        if (response?.isSucceed() == true) {
                            mAdapter?.removeAt(position)
                            // The notice is hidden only when more than one item remains; a null
                            // adapter counts as one, so the notice shows.
                            if ((mAdapter?.itemCount ?: 1) > 1) {
                                findViewById<TextView>(R.id.no_comments)?.visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.no_comments)?.visibility = View.VISIBLE
                            }
                        }
                    }
                })
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
        mAdapter?.setContentId(mId)
        // Load-more fires automatically but not while the first page leaves the list short of
        // full.
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            // The page number is advanced before the request so the callback can roll it back if
            // the page fails.
            pageNo++
            publicContentsComments(false)
        }
        findViewById<AppCompatImageView>(R.id.close)?.setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.input)?.setOnClickListener {
            showCommentPopup()
        }
        // The first load is a refresh with pageNo still 1, so it replaces the list and shows the
        // loading view.
        publicContentsComments(true)
    }

    /**
     * Description: 发布内容的评论列表
     */
    private fun publicContentsComments(isRefresh: Boolean) {
        if (isRefresh) {
            // Only a refresh shows the loading view; next-page loads rely on the adapter's footer
            // instead.
            findViewById<LoadingView>(R.id.loadingView).showLoading()
        }
        // Pages hold 20 comments each.
        ContentRequest.publicContentsComments(
            mId,
            pageNo,
            20,
            object : DialogCallback<ContentsCommentsResponse>(context) {
                override fun onResponse(response: SimpleResponse<ContentsCommentsResponse, String>?) {
                    response?.succeed()?.let {
                        if (isRefresh) {
                            // A refresh replaces the whole list, while later pages are appended in
                            // order.
                            mAdapter?.setList(it.records)
                        } else {
                            it.records?.let { data ->
                                mAdapter?.addData(data)
                            }
                        }
                        // On the last page load-more is switched off. Otherwise the footer goes
                        // back to idle so another page can be requested.
                        if (it.current >= it.pages) {
                            // For example, current 2 of pages 2 ends paging, while current 1 of
                            // pages 2 leaves the footer ready for page 2.
                            mAdapter?.loadMoreModule?.loadMoreEnd()
                        } else {
                            mAdapter?.loadMoreModule?.loadMoreComplete()
                        }
                    }
                    // A failed next page is asked for again on the footer's retry.
                    if (!isRefresh && response?.succeed() == null) {
                        // If page 3 fails, pageNo drops back to 2, so the next increment asks for
                        // page 3 again.
                        pageNo--
                        mAdapter?.loadMoreModule?.loadMoreFail()
                    }
                    if ((mAdapter?.itemCount ?: 1) > 1) {
                        findViewById<TextView>(R.id.no_comments)?.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.no_comments)?.visibility = View.VISIBLE
                    }
                }

                override fun onEnd() {
                    super.onEnd()
                    // The loading view is dismissed here rather than in onResponse.
                    findViewById<LoadingView>(R.id.loadingView).dismiss()
                }
            })
    }


    /**
     * Description: 评论发布
     */
    private fun authContentsComments(content: String) {
        val map = HashMap<String, String>()
        // The comment text is sent as a form map under the key content.
        map["content"] = content

        UserRequest.authContentsComments(
            mId, map,
            object : DialogCallback<Comment>(context) {
                override fun onResponse(response: SimpleResponse<Comment, String>?) {
                    response?.succeed()?.let {
                        // The server's returned comment is inserted at position 0, and the list is
                        // scrolled there below so it is visible.
                        mAdapter?.addData(0, it)
                        onClickListener?.onClickConfirm()
                        // Other screens learn of the new comment through the default EventBus.
                        EventBus.getDefault().post(CommentEvent(3))
                    }
                    if ((mAdapter?.itemCount ?: 1) > 1) {
                        findViewById<TextView>(R.id.no_comments)?.visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recycler_view)?.scrollToPosition(0)
                    } else {
                        findViewById<TextView>(R.id.no_comments)?.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Description: 评论输入框
     */
    private fun showCommentPopup() {
        // Without a login the app's login dialog appears and no input popup opens.
        if (!LoginManager.getInstance().isLogin()) {
            CompatApplication.appInstance.showLoginDialog()
        } else {
            val pop = CommentPopup(context)
            pop.setClickPopListener(object : CommentPopup.OnClickPop {
                override fun onClickConfirm(content: String) {
                    // The input popup is dismissed right after the request is sent, without
                    // waiting for its result.
                    authContentsComments(content)
                    pop.dismiss()
                }
            })
            // The keyboard opens automatically with the input popup.
            XPopup.Builder(context).autoOpenSoftInput(true).asCustom(pop).show()
        }
    }

    override fun onShow() {
        super.onShow()
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    /**
     * Callers get onClickConfirm both when a comment is posted here and when the adapter reports a
     * confirm click.
     */
    interface OnClickPop {
        fun onClickConfirm()
    }

    /**
     * Same effect as assigning onClickListener directly; passing null stops the callbacks.
     */
    fun setClickPopListener(listener: OnClickPop?) {
        onClickListener = listener
    }
}
