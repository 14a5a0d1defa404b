/*
 * Shows one published post full screen as a swipeable photo viewer with an author header, a page
 * indicator and buttons for like, follow, comment, favourite, share and report. initView reads the
 * post and the start index from the intent and fills the views. initListener connects taps to
 * UserRequest calls, and their callbacks update the views and the isLike/isFollow state, then post
 * EventBus events so other screens can react. The activity registers with EventBus in initView and
 * unregisters in onDestroy; between those calls it receives comment events and bumps the comment
 * count. Like and comment counts live only as view text and are incremented by parsing that text.
 */
package com.rensafen.simplelife.preview

import android.content.Context
import android.content.Intent
import android.view.View

import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.CommentTwoEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.widget.CommentListPopup
import com.rensafen.simplelife.preview.widget.PhotoPreviewView
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.report.ReportActivity
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

import kotlinx.android.synthetic.main.activity_photo_inside.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ActivityInject(layoutId = R.layout.activity_photo_inside)
class PhotoInsideActivity : BaseActivity() {

    /**
     * The post being shown, read from the intent. Favourite callbacks change its favourite field
     * in place, and the More dialog reads that field to choose between adding and removing.
     */
    var mData: PublicContents? = null
    /**
     * The post id as a string, built in initView. It is the key for the like, favourite and
     * comment requests.
     */
    private var mId: String? = null
    /**
     * Compared with exactly "YES" to choose unfollow (with confirmation) or follow; set to
     * "YES"/"NO" after a successful request.
     */
    var isFollow: String? = null
    /**
     * Compared with exactly "YES" to choose cancel-like or like; replaced by the server's value
     * after each like request.
     */
    var isLike: String? = null
    /**
     * Zero-based index of the first photo shown; the indicator displays it plus one.
     */
    private var mIndex: Int = 0
    /**
     * Number of attachments once initView runs, or 0 when the list is null; the page indicator is
     * hidden when it is 1 or less.
     */
    private var mTotalPhoto: Int = 1

    companion object {
        /**
         * Does nothing for a null context. The post travels as extra "data" and is read back with
         * getSerializableExtra, so it has to survive Serializable transport.
         */
        fun startIntent(context: Context?, index: Int, data: PublicContents?) {
            if (context != null) {
                val intent = Intent(context, PhotoInsideActivity::class.java)
                intent.putExtra("data", data)
                intent.putExtra("index", index)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        // Sizes the spacer view to the status bar height so the header sits below the status bar.
        val layoutParams = statusBarHeight.layoutParams
        layoutParams.height = DeviceUtils.getStatusBarHeight()
        statusBarHeight.layoutParams = layoutParams

        // Must be paired with the unregister in onDestroy so the bus stops delivering events to
        // this activity.
        EventBus.getDefault().register(this)
        // Callers must supply a "data" extra; a cast to the non-null type throws if it is missing
        // or of another type.
        mData = intent?.getSerializableExtra("data") as PublicContents
        mIndex = intent?.getIntExtra("index", 0) ?: 0
        mData?.let {
            mId = "" + it.id
            // For example, 3 attachments give mTotalPhoto 3 and "1/3"-style indicator arguments; a
            // null list gives 0.
            mTotalPhoto = it.attachments?.size ?: 0
            photoPreviewView?.setData(mIndex, it.attachments)
            user_icon?.loadCircle(it.createdByAvatar)
            user_name?.text = it.createdByName
            publish_time?.text = it.createdOn
            isFollow = it.follow
            // Only the exact string "YES" counts as followed; any other value, null included, gets
            // the orange follow styling.
            if (it.follow == "YES") {
                follow?.text = ResUtils.getStringFromResource(R.string.home_followed)
                follow.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                follow.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
            } else {
                follow?.text = ResUtils.getStringFromResource(R.string.home_follow)
                follow.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                follow.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
            }
            isLike = it.like
            if (it.like == "YES") {
                like_img?.setImageResource(R.drawable.liked)
            } else {
                like_img?.setImageResource(R.drawable.unlike)
            }
            like_tv?.text = it.likeCount ?: "0"
            comment_tv?.text = "" + it.commentCount

            val user = LoginManager.getInstance().user
            // Hides the follow button when the viewer is the post's author.
            if (user?.id == it.createdById) {
                follow?.visibility = View.GONE
            } else {
                follow?.visibility = View.VISIBLE
            }
            // The format gets the position plus one and the total, e.g. mIndex 0 with 4 photos
            // gives arguments 1 and 4.
            pageIndicator?.text = ResUtils.getStringFromResource(R.string.home_page_indicator, mIndex + 1, mTotalPhoto)
            if (mTotalPhoto <= 1) {
                pageIndicator?.visibility = View.GONE
            } else {
                pageIndicator?.visibility = View.VISIBLE
            }
        }
    }

    override fun initListener() {
        // Closing the layout by gesture and tapping the image both leave the screen through
        // onBackPressed.
        photoPreviewView?.setLayoutScrollListener(object : PhotoPreviewView.LayoutScrollListener {
            override fun onLayoutClosed() {
                onBackPressed()
            }
        })
        photoPreviewView?.setImageOnClickListener(object : PhotoPreviewView.ImageOnClickListener {
            override fun onClick() {
                onBackPressed()
            }
        })
        // The listener gives a zero-based position, so one is added; the total stays as set in
        // initView.
        photoPreviewView?.setOnCyclePageChangedListener { position: Int ->
            pageIndicator?.text = ResUtils.getStringFromResource(R.string.home_page_indicator, position + 1, mTotalPhoto)
        }

        back_layout?.setOnClickListener { onBackPressed() }
        follow?.setOnClickListener {
            // Unfollowing goes through a confirmation dialog, but following is sent at once.
            if (isFollow == "YES") {
                // cancel follow
                showFollowDialog()
            } else {
                // add follow
                followAuth()
            }
        }
        like_layout?.setOnClickListener {
            if (isLike == "YES") {
                // cancel like
                cancelLike()
            } else {
                // add like
                like()
            }
        }
        comment_layout?.setOnClickListener {
            showCommentsPopup()
        }
        input_comment?.setOnClickListener {
            showCommentPopup()
        }
        more?.setOnClickListener {
            showMoreDialog(mData)
        }
        share?.setOnClickListener {
            // Sharing requires login. With a post, sharePictureView is first filled with it and
            // doShareImage's result is passed on; without one, "" is passed and nothing is
            // rendered.
            if (LoginManager.getInstance().isLogin()) {
                if (mData == null) {
                    CompatApplication.appInstance.showShareDialogUrlPath(mData, "")
                } else {
                    sharePictureView.setData(mData!!)
                    CompatApplication.appInstance.showShareDialogUrlPath(mData, sharePictureView.doShareImage())
                }
            } else {
                CompatApplication.appInstance.showLoginDialog()
            }
        }

        // Tapping your own avatar opens your own page; for anyone else it opens the publisher page
        // with the author id as a string.
        user_icon?.setOnClickListener {
            val user = LoginManager.getInstance().user
            if (user?.id == mData?.createdById) {
                MineActivity.startIntent(this@PhotoInsideActivity)
            } else {
                PublisherActivity.startIntent(this@PhotoInsideActivity, mData?.createdById.toString())
            }
        }
        // Same routing as the avatar tap.
        user_name?.setOnClickListener {
            val user = LoginManager.getInstance().user
            if (user?.id == mData?.createdById) {
                MineActivity.startIntent(this@PhotoInsideActivity)
            } else {
                PublisherActivity.startIntent(this@PhotoInsideActivity, mData?.createdById.toString())
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The dialog gets the current favourite value for its display. item is the same object as
     * mData, so favourite updates from the callbacks are seen the next time the dialog opens.
     */
    private fun showMoreDialog(item: PublicContents?) {
        val dialog = MoreDialog(this, item?.favourite)
        dialog.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickCollection() {
                if (item?.favourite == "YES") {
                    removeFromFavourite()
                } else {
                    addToFavourite()
                }
            }

            override fun onClickDelete() {

            }

            // Report passes the author id, not the post id.
            override fun onClickReport() {
                ReportActivity.startIntent(this@PhotoInsideActivity, mData?.createdById.toString())
            }
        })
        XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .asCustom(dialog)
                .show()
    }

    private fun like() {
        // succeed() is checked for null and the view is only updated on a non-null post. The icon,
        // isLike and count are taken from the server's reply instead of toggled locally, so the
        // screen matches the server.
        UserRequest.like(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    val data = response.succeed()
                    if (data != null) {
                        if (data.like == "YES") {
                            like_img?.setImageResource(R.drawable.liked)
                        } else {
                            like_img?.setImageResource(R.drawable.unlike)
                        }
                        isLike = data.like
                        like_tv?.text = data.likeCount ?: "0"
                        // Other screens can refresh on this event; the type value 2 is fixed here.
                        EventBus.getDefault().post(LikeEvent(2))
                    }
                }
            }
        })
    }

    private fun cancelLike() {
        // Handled exactly like like(): the reply's like field and count replace the local state.
        UserRequest.cancelLike(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    val data = response.succeed()
                    if (data != null) {
                        if (data.like == "YES") {
                            like_img?.setImageResource(R.drawable.liked)
                        } else {
                            like_img?.setImageResource(R.drawable.unlike)
                        }
                        isLike = data.like
                        like_tv?.text = data.likeCount ?: "0"
                        EventBus.getDefault().post(LikeEvent(2))
                    }
                }
            }
        })
    }

    /**
     * Only mData.favourite changes; no view on this screen shows it, but the More dialog reads it
     * to pick the next action.
     */
    fun addToFavourite() {
        UserRequest.addToFavourite(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    val data = response.succeed()
                    if (data != null) {
                        mData?.favourite = data.favourite
                        EventBus.getDefault().post(FavouriteEvent(2))
                    }
                }
            }
        })
    }

    fun removeFromFavourite() {
        // Mirrors addToFavourite: the reply's favourite value is stored in mData and an event is
        // posted.
        UserRequest.removeFromFavourite(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    val data = response.succeed()
                    if (data != null) {
                        mData?.favourite = data.favourite
                        EventBus.getDefault().post(FavouriteEvent(2))
                    }
                }
            }
        })
    }

    private fun followAuth() {
        // The reply body is a String, not a post, so on success the state is set to "YES" locally
        // and the button restyled to the followed look.
        UserRequest.followAuth(mData?.createdById.toString(), object : DialogCallback<String>(this) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                if (response != null && response.isSucceed) {
                    isFollow = "YES"
                    EventBus.getDefault().post(FollowAuth())
                    follow?.text = ResUtils.getStringFromResource(R.string.home_followed)
                    follow.setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                    follow.setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                }
            }
        })
    }

    private fun cancelFollowAuth() {
        // On success the state is set to "NO" and the button goes back to the orange follow
        // styling.
        UserRequest.cancelFollowAuth(mData?.createdById.toString(), object : DialogCallback<String>(this) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                if (response != null && response.isSucceed) {
                    isFollow = "NO"
                    EventBus.getDefault().post(FollowAuth())
                    follow?.text = ResUtils.getStringFromResource(R.string.home_follow)
                    follow.setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                    follow.setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                }
            }
        })
    }

    /**
     * Both comment popups require login and show the login dialog instead.
     */
    private fun showCommentsPopup() {
        if (!LoginManager.getInstance().isLogin) {
            CompatApplication.appInstance.showLoginDialog()
            return
        }
        // The list popup loads comments by post id; the keyboard is not opened and the popup does
        // not move for it.
        val pop = CommentListPopup(this, mId)
        XPopup.Builder(this)
                .autoOpenSoftInput(false)
                .moveUpToKeyboard(false)
                .asCustom(pop)
                .show()
    }

    private fun showCommentPopup() {
        if (!LoginManager.getInstance().isLogin) {
            CompatApplication.appInstance.showLoginDialog()
            return
        }
        val pop = CommentPopup(this)
        pop.setClickPopListener(object : CommentPopup.OnClickPop {
            // The popup is dismissed right after the request is sent, before its reply arrives.
            override fun onClickConfirm(content: String) {
                authContentsComments(content)
                pop.dismiss()
            }
        })
        XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .asCustom(pop)
                .show()
    }

    /**
     * True only between onResume and onPause; the CommentTwoEvent handler uses it to decide how to
     * count.
     */
    private var isFront = false
    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    /**
     * In the background any CommentTwoEvent adds one. In the foreground only type 3 adds one and
     * is relayed as CommentEvent type 2. The count text must parse as an integer, e.g. "5" becomes
     * "6".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentTwoEvent) {
        if (!isFront) {
            comment_tv?.text = (comment_tv?.text.toString().toInt() + 1).toString()
        } else {
            if (msg.type == 3) {
                comment_tv?.text = (comment_tv?.text.toString().toInt() + 1).toString()
                EventBus.getDefault().post(CommentEvent(2))
            }
        }
    }

    /**
     * This activity posts CommentEvent with type 2, which this handler ignores, so its own
     * comments are not counted twice here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentEvent) {
        if (msg.type == 3) {
            comment_tv?.text = (comment_tv?.text.toString().toInt() + 1).toString()
        }
    }

    /**
     * The comment text is sent as the single "content" field; on a non-null reply the count goes
     * up by one and CommentEvent type 2 is posted.
     */
    private fun authContentsComments(content: String) {
        val map: HashMap<String, String> = HashMap()
        map["content"] = content
        UserRequest.authContentsComments(mId, map, object : DialogCallback<Comment>(this) {
            override fun onResponse(response: SimpleResponse<Comment, String>?) {
                if (response != null) {
                    val item = response.succeed()
                    if (item != null) {
                        comment_tv?.text = (comment_tv?.text.toString().toInt() + 1).toString()
                        EventBus.getDefault().post(CommentEvent(2))
                    }
                }
            }
        })
    }

    /**
     * Unfollowing only proceeds if the user confirms in this dialog.
     */
    private fun showFollowDialog() {
        val dialog = FollowDialog(this)
        dialog.setClickPopListener(object : FollowDialog.OnClickPop {
            override fun onClickConfirm() {
                cancelFollowAuth()
            }
        })
        XPopup.Builder(this)
                .autoOpenSoftInput(true)
                .asCustom(dialog)
                .show()
    }
}
