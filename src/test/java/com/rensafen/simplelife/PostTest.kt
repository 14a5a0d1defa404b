/*
 * Robolectric tests that drive the app's post screens (details, photo and video previews, share
 * popups, report form) against an HTTP backend reached through `backend`. Each test first seeds
 * its own users, posts and comments through the HTTP helpers, then opens screens with `open` or
 * `details`. It acts on them with `click`, `send` and `popup`, and checks both what the views show
 * and what the backend answers afterwards. Every activity controller is kept in `started`, so
 * `closeScreens` can tear the screens down after each test. Screens reached from another screen
 * are only recorded by Robolectric, so `next` and `follow` are what actually launch them.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.HomeDiscoverWonderfulFragment
import com.rensafen.simplelife.home.adapter.DetailsInsideAdapter
import com.rensafen.simplelife.home.widget.CommentMoreDialog
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.login.LoginDialog
import com.rensafen.simplelife.login.ShareDialog
import com.rensafen.simplelife.login.ShareWXDialog
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.mine.widget.DeletePopup
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.preview.VideoInsideActivity
import com.rensafen.simplelife.preview.widget.CommentListPopup
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.report.widget.ReportPopup
import com.tencent.liteav.demo.superplayer.ui.view.PointSeekBar
import com.zwlee.network.Kalle
import kotlinx.android.synthetic.main.activity_photo_inside.*
import kotlinx.android.synthetic.main.activity_video_inside.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Reading and acting on a post (A4-A10), photo and video previews (G1, G2), share (M1-M3), report (I1). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostTest {

    /**
     * Every controller built by `open` is added here, including screens launched through `follow`,
     * so none is left running into the next test.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        // Screens are torn down newest first, so a preview goes before the details screen that
        // opened it. `runCatching` keeps one failing teardown from skipping the others and the
        // logout that follows.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    // helpers

    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup().get()

    /** The intent of the screen [from] started last, which must be [cls]. */
    private fun next(from: Activity, cls: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * Robolectric only records the intent a screen tried to start. This builds and sets up a real
     * activity from that recorded intent, so the next screen can be driven too.
     */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T = open(cls, next(from, cls))

    private fun details(id: String, isComment: Boolean = false): DetailsInsideActivity {
        val a = open(DetailsInsideActivity::class.java, Intent().putExtra("id", id).putExtra("isComment", isComment))
        // The test waits for both the loaded post and the hidden loading view, so assertions run
        // against a bound screen rather than the spinner.
        waitFor { a.mData != null && a.findViewById<View>(R.id.loadingView).visibility != View.VISIBLE }
        settle()
        return a
    }

    /** Lets queued frames and short timers run (layout, load-more checks). */
    private fun settle(ms: Long = 120) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The visibility check makes a test fail on a hidden view, where `performClick` alone would
     * still fire a handler a user could never reach.
     */
    private fun click(v: View) {
        assertTrue("${v.javaClass.simpleName} is not shown", v.isShown)
        v.performClick()
        settle()
    }

    /** The showing popup of type T (the popups are the content of a Dialog). */
    private inline fun <reified T : View> popup(): T = popupOrNull<T>() ?: throw AssertionError("no ${T::class.java.simpleName} shown")

    /**
     * Dialogs are searched newest first and only while showing, so when one popup opens over
     * another (comment input over a comment list), the top one of the asked type wins. Gives null
     * when none matches.
     */
    private inline fun <reified T : View> popupOrNull(): T? = ShadowDialog.getShownDialogs().reversed()
        .filter { it.isShowing }
        .mapNotNull { it.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? T }
        .firstOrNull()

    /**
     * The text is sent the way the keyboard's done key would send it. No settle follows, so
     * callers wait for the result with `waitFor`.
     */
    private fun send(pop: CommentPopup, text: String) {
        val input = pop.findViewById<EditText>(R.id.input)!!
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * The looper is idled before the scroll so pending adapter updates are laid out, and again
     * after so the target row is bound. The tests address the first comment of the details list as
     * position 1.
     */
    private fun row(rv: RecyclerView, position: Int): View {
        settle()
        rv.scrollToPosition(position)
        settle()
        // The `!!` fails the test when the position is still not laid out after scrolling.
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()

    /**
     * Searches the whole window's decor view, so any text view on the screen can be read by id.
     */
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    /**
     * The login code doubles as the user's name: a4 expects the nick name "a4-author" for code
     * "a4-author". Distinct codes give each test its own users.
     */
    private fun tokenOf(code: String) = backend("GET", "/public/third-party/oauth/wechat-open/login?code=$code&deviceType=Android") as String

    private fun idOf(token: String) = (backend("GET", "/api/auth/user", token) as JSONObject).getString("id")

    /**
     * Reads the `records` array of a paged answer and keeps one field per record, ids by default
     * or comment text when `key` is "content".
     */
    private fun listed(path: String, token: String? = null, key: String = "id") =
        (backend("GET", path, token) as JSONObject).getJSONArray("records").map { (it as JSONObject).getString(key) }

    /**
     * Takes the media URL of the first ad on the first page; every photo attachment and every
     * cover then reuses this same URL.
     */
    private fun adImage() = (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray).getJSONObject(0).getString("mediaUrl")

    private fun publish(token: String, text: String, photos: Int = 2, video: String? = null): String {
        val body = JSONObject()
        // A post is a video post exactly when a video URL is given; otherwise it is a photo post.
        body["type"] = if (video == null) "PIC" else "VID"
        body["content"] = text
        // Circle 9 is what a4 and m3 later expect to see passed to the circle screen and shown as
        // the circle name.
        body["circleId"] = 9
        body["latitude"] = 39.9042; body["longitude"] = 116.4074; body["locationDesc"] = "北京市"
        // With `photos = 3` this makes three identical attachments; `photos = 0` gives the empty
        // range `1..0` and so an empty attachment list.
        if (video == null) body["attachments"] = (1..photos).map { mapOf("attachmentUrl" to adImage(), "ratio" to "0.5625") }
        else { body["videoUrl"] = video; body["coverUrl"] = adImage() }
        return backend("POST", "/api/auth/contents", token, body.toJSONString()) as String
    }

    /**
     * Passing `replyTo` turns the comment into a reply nested under that comment, as a6d relies
     * on. Returns the new comment's id.
     */
    private fun comment(token: String, post: String, text: String, replyTo: String? = null): String {
        val body = JSONObject().also { it["content"] = text; if (replyTo != null) it["replyToCommentId"] = replyTo }
        return (backend("POST", "/api/auth/contents/$post/comments", token, body.toJSONString()) as JSONObject).getString("id")
    }

    /**
     * The nullable cast lets a8 check that a deleted post comes back as null. The token is passed
     * where per-user fields such as `isLike` or `isFavourite` are read.
     */
    private fun postOnBackend(id: String, token: String? = null) = backend("GET", "/public/contents/$id", token) as JSONObject?

    private fun comments(id: String) = (backend("GET", "/public/contents/$id/comments") as JSONObject).getJSONArray("records")

    /**
     * Reads whatever token the app saved under `Constants.TOKEN_DATA`. Tests use it as the
     * signed-in reader's token for their own backend checks, and it is empty when nothing was
     * saved.
     */
    private fun appToken() = FileConfig.get().getString(Constants.TOKEN_DATA, "")

    /**
     * Gives the resource id the image's drawable was created from, so the like icon can be
     * compared with `R.drawable.liked` and `R.drawable.unlike`.
     */
    private fun drawableRes(v: ImageView) = shadowOf(v.drawable).createdFromResId

    private fun decodeQr(bmp: Bitmap): String {
        // Pixels are copied row by row with the bitmap width as stride, the layout
        // `RGBLuminanceSource` expects.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // `PURE_BARCODE` tells the reader the image holds only the code with no surroundings; the
        // decode throws when no code is found, failing the test.
        return QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    // A4

    @Test
    fun a4ShowsAPhotoPostWithLocationCircleCountsAndPagesItsCommentsToTheEnd() {
        // Twenty-five comments are more than one page of 20, so a second page exists for the
        // load-more check below.
        val author = tokenOf("a4-author")
        val id = publish(author, "春天的公园", photos = 3)
        // Comments are added as 评论0 to 评论24, so a newest-first list starts with 评论24 and ends with
        // 评论0.
        repeat(25) { comment(author, id, "评论$it") }
        login("a4-reader")

        val a = details(id)
        assertEquals("春天的公园", a.mContent!!.text.toString())
        assertEquals("a4-author", text(a, R.id.nick_name))
        assertEquals("北京市", a.mLocationTv!!.text.toString())
        assertEquals(View.VISIBLE, a.mLocationLayout!!.visibility)
        assertEquals("DE小生活", a.mCircleName!!.text.toString())
        // The shown comment count is 25 although only 20 comments are loaded, so it comes from the
        // post rather than from the list.
        assertEquals("25", text(a, R.id.comment_tv))
        assertEquals("0", text(a, R.id.like_tv))
        assertEquals(3, a.mImageAdapter!!.data.size)
        assertEquals(View.GONE, a.mVideoLayout!!.visibility)

        // comments: a first page of 20, newest first; scrolling to the end loads the last 5 and ends
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Twenty is the first page; the other five are only fetched once the end of the list is
        // reached.
        assertEquals(20, a.mAdapter!!.data.size)
        assertEquals("评论24", a.mAdapter!!.data[0].content)
        assertEquals(View.VISIBLE, a.mComments!!.visibility)
        // Scrolling to the last item is what triggers the next-page request; the wait then needs
        // all 25 loaded.
        list.scrollToPosition(a.mAdapter!!.itemCount - 1)
        waitFor { a.mAdapter!!.data.size == 25 }
        settle()
        assertEquals("评论0", a.mAdapter!!.data[24].content)
        // A second page of only 5 leaves paging in `End`, so no further request is made.
        assertEquals(LoadMoreStatus.End, a.mAdapter!!.loadMoreModule.loadMoreStatus)

        // a photo opens the photo preview at that photo; the circle chip opens the circle
        list.scrollToPosition(0); settle()
        // `mRecycler` is the photo grid; row 1 is the second photo, so the preview must open at
        // index 1.
        click(row(a.mRecycler!!, 1))
        assertEquals(1, next(a, PhotoInsideActivity::class.java).getIntExtra("index", -1))
        click(a.findViewById(R.id.cover_layout))
        // The circle screen receives the id as the string "9", matching the `circleId` sent in
        // `publish`.
        assertEquals("9", next(a, CircleDetailsActivity::class.java).getStringExtra("id"))
    }

    @Test
    fun a4AVideoPostShowsItsCoverAndOpenedForCommentingOpensTheCommentPopup() {
        val author = tokenOf("a4v-author")
        val id = publish(author, "一段视频", video = "http://media.example/a4.mp4")
        login("a4v-reader")

        // With `isComment` set, the comment input popup is already showing once the screen has
        // loaded, without any click.
        val a = details(id, isComment = true)
        assertEquals(View.GONE, a.mRecycler!!.visibility)
        assertEquals(View.VISIBLE, a.mVideoLayout!!.visibility)
        // A video post with no comments shows the empty-comments view instead of the list.
        assertEquals(View.VISIBLE, a.mNoComments!!.visibility)
        assertEquals(View.GONE, a.mComments!!.visibility)
        val pop = popup<CommentPopup>()
        send(pop, "沙发")
        waitFor { a.mAdapter!!.data.size == 1 }
        // Sending a comment closes its popup, and the list and count pick up the new comment
        // without a reload.
        assertFalse(pop.isShow)
        assertEquals("1", text(a, R.id.comment_tv))

        click(a.mVideoLayout!!)
        val video = next(a, VideoInsideActivity::class.java)
        // The video preview receives the whole post as a serialized `PublicContents` under
        // "txlive_info_list", whose id must match the published one.
        assertEquals(id.toLong(), (video.getSerializableExtra("txlive_info_list") as com.rensafen.simplelife.network.response.PublicContents).id)
    }

    // login gate

    @Test
    fun loggedOutActionsOnAPostOpenTheLoginPopupAndChangeNothing() {
        // No login here, so every action below must stop at the login popup.
        val author = tokenOf("gate-author")
        val id = publish(author, "没登录也能看")
        comment(author, id, "作者的评论")

        val a = details(id)
        // Each login popup is dismissed before the next click, so `popup` finds the one raised by
        // that click.
        for (v in listOf(R.id.like_layout, R.id.follow_btn, R.id.input_comment, R.id.comment_layout)) {
            click(a.findViewById(v))
            popup<LoginDialog>().dismiss()
        }
        // The single seeded comment sits at position 1 of the details list.
        val first = row(a.findViewById(R.id.recycler_view), 1)
        click(first.findViewById(R.id.fabulous_btn)); popup<LoginDialog>().dismiss()
        click(first.findViewById(R.id.top_layout)); popup<LoginDialog>().dismiss()
        assertNull(popupOrNull<CommentPopup>())
        assertNull(popupOrNull<CommentMoreDialog>())

        // The backend must show nothing changed: no post like, only the seeded comment, no comment
        // like.
        val post = postOnBackend(id)!!
        assertEquals("0", post.getString("likeCount"))
        assertEquals(1, post.getIntValue("commentCount"))
        assertEquals(0, comments(id).getJSONObject(0).getIntValue("likeCount"))

        // the photo preview: like and share ask for a login too
        click(row(a.mRecycler!!, 0))
        // The photo preview runs its own login checks; opening it needs no login.
        val p = follow(a, PhotoInsideActivity::class.java)
        click(p.like_layout); popup<LoginDialog>().dismiss()
        click(p.share); popup<LoginDialog>().dismiss()
        click(p.comment_layout); popup<LoginDialog>().dismiss()
        // A refused share must not go on to open the share popup.
        assertNull(popupOrNull<ShareDialog>())
        assertEquals("0", p.like_tv.text.toString())
    }

    // A5

    @Test
    fun a5LikesAndUnlikesAPostShowingWhatTheBackendAnswers() {
        val author = tokenOf("a5-author")
        val id = publish(author, "点个赞吧")
        login("a5-reader")
        // The reader's own token is needed below because `isLike` is answered per user.
        val me = appToken()

        val a = details(id)
        val likeImg = a.findViewById<ImageView>(R.id.like_img)
        assertEquals(R.drawable.unlike, drawableRes(likeImg))
        click(a.findViewById(R.id.like_layout))
        // The like request answers asynchronously, so the test waits on the count before checking
        // the icon.
        waitFor { text(a, R.id.like_tv) == "1" }
        assertEquals(R.drawable.liked, drawableRes(likeImg))
        // The backend is asked as the reader, confirming the shown state matches the stored like.
        assertEquals("YES", postOnBackend(id, me)!!.getString("isLike"))
        click(a.findViewById(R.id.like_layout))
        waitFor { text(a, R.id.like_tv) == "0" }
        assertEquals(R.drawable.unlike, drawableRes(likeImg))
        assertEquals("NO", postOnBackend(id, me)!!.getString("isLike"))
    }

    // A6

    @Test
    fun a6CommentsRepliesToACommentAndToAReplyAndLikesAComment() {
        val author = tokenOf("a6-author")
        val id = publish(author, "说说你的看法")
        val first = comment(author, id, "作者先说")
        login("a6-reader")

        val a = details(id)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // the author's comment carries the author badge; it is not ours, so no delete
        var authorRow = row(list, 1)
        assertEquals(View.VISIBLE, authorRow.findViewById<View>(R.id.author).visibility)
        click(authorRow.findViewById(R.id.fabulous_btn))
        // The row is fetched again on every poll because the list may rebind it when the count
        // changes.
        waitFor { text(row(list, 1), R.id.fabulous_count) == "1" }
        assertEquals(1, comments(id).getJSONObject(0).getIntValue("likeCount"))
        // The row is taken fresh before the second click for the same reason.
        authorRow = row(list, 1)
        click(authorRow.findViewById(R.id.fabulous_btn))
        waitFor { text(row(list, 1), R.id.fabulous_count) == "0" }
        assertEquals(0, comments(id).getJSONObject(0).getIntValue("likeCount"))

        // reply to the comment
        click(row(list, 1).findViewById(R.id.top_layout))
        val more = popup<CommentMoreDialog>()
        assertEquals(View.GONE, more.findViewById<View>(R.id.delete).visibility)
        click(more.findViewById(R.id.reply))
        // `popup()` takes its type, `CommentPopup`, from the parameter of `send`.
        send(popup(), "同意")
        val replies = row(list, 1).findViewById<RecyclerView>(R.id.rv_comment)
        waitFor { replies.adapter!!.itemCount == 1 }
        settle()
        // A reply to a comment is shown prefixed with the name of the person it answers, here the
        // comment's author.
        assertTrue(text(row(replies, 0), R.id.content).contains("回复 a6-author 同意"))

        // reply to that reply: our own reply offers delete too
        click(row(replies, 0))
        val moreOnReply = popup<CommentMoreDialog>()
        // Delete is offered on the reader's own reply but was hidden on the author's comment.
        assertEquals(View.VISIBLE, moreOnReply.findViewById<View>(R.id.delete).visibility)
        click(moreOnReply.findViewById(R.id.reply))
        send(popup(), "再补充一句")
        waitFor { replies.adapter!!.itemCount == 2 }
        settle()
        assertTrue(text(row(replies, 1), R.id.content).contains("回复 a6-reader 再补充一句"))
        // The backend nests both replies under the top comment, in the order they were written,
        // and that top comment is still the seeded one.
        val onBackend = comments(id).getJSONObject(0).getJSONArray("comments")
        assertEquals(listOf("同意", "再补充一句"), onBackend.map { (it as JSONObject).getString("content") })
        assertEquals(first, comments(id).getJSONObject(0).getString("id"))

        // a new comment goes on top and counts
        val count = text(a, R.id.comment_tv).toInt()
        click(a.findViewById(R.id.input_comment))
        send(popup(), "我也来说两句")
        waitFor { a.mAdapter!!.data.size == 2 }
        assertEquals("我也来说两句", a.mAdapter!!.data[0].content)
        assertEquals((count + 1).toString(), text(a, R.id.comment_tv))
        // The backend count is 4, one seeded comment, two replies and the new comment, so it
        // counts replies as well. The shown count only grew by one.
        assertEquals(4, postOnBackend(id)!!.getIntValue("commentCount"))
    }

    @Test
    fun a6DeletesOnlyOnesOwnCommentsAndReplies() {
        val author = tokenOf("a6d-author")
        val id = publish(author, "删评论")
        val top = comment(author, id, "作者的")
        login("a6d-reader")
        val me = appToken()
        // The reply is written before the top-level comment, so the top-level one is newer and
        // listed first.
        comment(me, id, "我的回复", replyTo = top)
        comment(me, id, "我的评论")

        val a = details(id)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Newest first: the reader's comment at data 0 (row 1), the author's at data 1 (row 2)
        // with the reply nested under it.
        assertEquals(listOf("我的评论", "作者的"), a.mAdapter!!.data.map { it.content })
        // our reply under the author's comment
        val replies = row(list, 2).findViewById<RecyclerView>(R.id.rv_comment)
        // Clicking the reply row opens its more menu; the reply is the reader's own, so delete is
        // there.
        click(row(replies, 0))
        click(popup<CommentMoreDialog>().findViewById(R.id.delete))
        waitFor { replies.adapter!!.itemCount == 0 }
        // On the backend the author's comment is the second record, newest first, and its replies
        // are now empty.
        assertEquals(0, comments(id).getJSONObject(1).getJSONArray("comments").size)
        // our top-level comment, deleted while a like of another comment is still on its way
        val heart = row(list, 2).findViewById<View>(R.id.fabulous_btn)
        val mine = row(list, 1).findViewById<View>(R.id.top_layout)
        // `performClick` is used instead of `click`, so no settle runs between the like, the menu
        // and the delete, and the like's answer comes in only after the delete.
        heart.performClick()
        mine.performClick()
        popup<CommentMoreDialog>().findViewById<View>(R.id.delete).performClick()
        waitFor { a.mAdapter!!.data.size == 1 }
        assertEquals(listOf("作者的"), listed("/public/contents/$id/comments", key = "content"))
        // After the delete the author's comment is at row 1, and the like sent earlier must still
        // land on it.
        waitFor { text(row(list, 1), R.id.fabulous_count) == "1" }
    }

    // A7

    @Test
    fun a7FollowsAndAfterAConfirmUnfollowsTheAuthorAndHidesTheButtonOnOwnPosts() {
        val author = tokenOf("a7-author")
        val authorId = idOf(author)
        val id = publish(author, "关注我")
        login("a7-reader")
        val me = appToken()
        // A lambda, so every call asks the backend again for the reader's current followings.
        val following = { listed("/api/auth/user/followings?pageNo=1&pageSize=50", me) }

        val a = details(id)
        val btn = a.findViewById<TextView>(R.id.follow_btn)
        assertEquals("关注", btn.text.toString())
        click(btn)
        waitFor { btn.text.toString() == "已关注" }
        assertEquals(listOf(authorId), following())
        // unfollow asks first: cancel keeps the follow, confirm drops it
        click(btn)
        // Cancelling the confirm popup must leave the follow in place on the backend.
        click(popup<FollowDialog>().findViewById(R.id.cancelView))
        assertEquals(listOf(authorId), following())
        click(btn)
        // Only confirming the popup sends the unfollow.
        click(popup<FollowDialog>().findViewById(R.id.noFollow))
        waitFor { btn.text.toString() == "关注" }
        assertEquals(emptyList<String>(), following())

        // This post is published with the reader's token, so the reader is its author and gets no
        // follow button.
        val own = details(publish(me, "我自己的"))
        assertEquals(View.GONE, own.findViewById<View>(R.id.follow_btn).visibility)
    }

    // A8

    @Test
    fun a8MoreMenuCollectsAndUncollectsAndReportsAnotherUsersPost() {
        val author = tokenOf("a8-author")
        val authorId = idOf(author)
        val id = publish(author, "值得收藏")
        login("a8-reader")
        val me = appToken()
        // Re-queried on each call, like `following` in a7.
        val favourites = { listed("/api/auth/user/favourites", me) }

        val a = details(id)
        click(a.findViewById(R.id.more))
        var more = popup<MoreDialog>()
        assertEquals(View.GONE, more.findViewById<View>(R.id.delete).visibility)
        assertEquals("收藏", text(more, R.id.collection))
        click(more.findViewById(R.id.collection))
        // The wait is on the screen's own model, which only changes once the backend has answered.
        waitFor { a.mData!!.favourite == "YES" }
        assertEquals(listOf(id), favourites())
        click(a.findViewById(R.id.more))
        more = popup()
        assertEquals("取消收藏", text(more, R.id.collection))
        click(more.findViewById(R.id.collection))
        waitFor { a.mData!!.favourite == "NO" }
        assertEquals(emptyList<String>(), favourites())

        click(a.findViewById(R.id.more))
        click(popup<MoreDialog>().findViewById(R.id.report))
        // The report screen receives the author's user id as `targetId`, the same value i1 later
        // finds stored with type "CONTENT".
        assertEquals(authorId, next(a, ReportActivity::class.java).getStringExtra("targetId"))
    }

    @Test
    fun a8DeletingOnesOwnPostClosesItAndDropsItFromTheFeed() {
        login("a8-owner")
        val id = publish(appToken(), "马上删掉")
        // The main screen is opened first so the feed already holds the post before it is deleted.
        val main = open(MainActivity::class.java)
        // `single` fails when the feed fragment is missing or present more than once among the
        // nested fragments.
        val discover = fragments(main).filterIsInstance<HomeDiscoverWonderfulFragment>().single()
        waitFor { discover.mAdapter!!.data.any { it.id.toString() == id } }

        val a = details(id)
        click(a.findViewById(R.id.more))
        val more = popup<MoreDialog>()
        click(more.findViewById(R.id.delete))
        click(popup<DeletePopup>().findViewById(R.id.determine))
        // Confirming the delete popup closes the details screen once the backend has answered.
        waitFor { a.isFinishing }
        assertNull(postOnBackend(id))
        // The same feed fragment, not a reloaded one, must have dropped the post.
        assertFalse(discover.mAdapter!!.data.any { it.id.toString() == id })
    }

    private fun fragments(a: FragmentActivity): List<Fragment> {
        // Depth first: each fragment, then all fragments nested under it, so fragments inside
        // pagers or tabs are found too.
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        return a.supportFragmentManager.fragments.flatMap { all(it) }
    }

    // A9

    @Test
    fun a9OpensOnesOwnPageOrTheAuthorsPageFromThePostACommentAndThePreview() {
        val author = tokenOf("a9-author")
        val authorId = idOf(author)
        val id = publish(author, "看看我是谁")
        login("a9-reader")
        val me = appToken()
        comment(author, id, "作者评论")
        comment(me, id, "我的评论")

        // The author comments first and the reader second, so row 1 is the reader's comment and
        // row 2 the author's.
        val a = details(id)
        for (v in listOf(R.id.user_icon, R.id.nick_name)) {
            click(a.findViewById(v))
            assertEquals(authorId, next(a, PublisherActivity::class.java).getStringExtra("id"))
        }
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Tapping one's own avatar opens the own-profile screen; only the screen class is checked,
        // it has no id extra.
        click(row(list, 1).findViewById(R.id.inside_icon))
        next(a, MineActivity::class.java)
        // Another user's avatar opens the publisher screen with that user's id.
        click(row(list, 2).findViewById(R.id.inside_icon))
        assertEquals(authorId, next(a, PublisherActivity::class.java).getStringExtra("id"))

        click(row(a.mRecycler!!, 0))
        val p = follow(a, PhotoInsideActivity::class.java)
        click(p.user_name)
        assertEquals(authorId, next(p, PublisherActivity::class.java).getStringExtra("id"))

        val own = details(publish(me, "我的帖子"))
        click(own.findViewById(R.id.user_icon))
        next(own, MineActivity::class.java)
    }

    // A10, M2

    @Test
    fun a10SharesAPostAsALongImageCarryingTheQrCodeOfItsLink() {
        val author = tokenOf("a10-author")
        val id = publish(author, "分享长图")
        login("a10-reader")

        val a = details(id)
        // The share card's QR code is built when the post loads, before the share button is
        // pressed.
        val qr = (a.findViewById<ImageView>(R.id.share_qcode).drawable as BitmapDrawable).bitmap
        assertEquals("https://www.app-site.example/content.html?id=$id", decodeQr(qr))
        assertEquals("分享长图", text(a, R.id.content_share))
        val cover = a.findViewById<ImageView>(R.id.cover_img_share)
        // The cover image arrives asynchronously; the long image must not be drawn before it.
        waitFor { cover.drawable != null }
        click(a.findViewById(R.id.share))
        val share = popup<ShareDialog>()
        val file = File(share.imagePath!!)
        assertTrue(file.exists())
        val image = BitmapFactory.decodeFile(file.path)
        // The long image is one screen wide and exactly as tall as the measured share view, so
        // nothing is cut off.
        assertEquals(a.resources.displayMetrics.widthPixels, image.width)
        assertEquals(a.findViewById<View>(R.id.shareView).measuredHeight, image.height)
        // the post's first picture in the middle of its place (the long image is drawn dithered)
        val picture = (cover.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
        // The cover's `left` and `top` are used directly as offsets into the long image to find
        // the middle of the cover's place.
        val drawn = image.getPixel(cover.left + cover.width / 2, cover.top + cover.height / 2)
        // Each channel is compared by shifting 0, 8, 16 and 24 bits, with a tolerance of 4. For
        // example, a picture pixel 0xFF102030 and a drawn pixel 0xFF11222F differ by 1, 2, 1 and 0
        // and pass.
        assertTrue("$picture $drawn", (0..24 step 8).all { Math.abs((picture shr it and 0xFF) - (drawn shr it and 0xFF)) <= 4 })
        assertEquals("https://www.app-site.example/content.html?id=$id", share.url)
    }

    @Test
    fun m2ShareHandsTheImageToWeChatThroughItsSdkAndToWeiboOnlyWhenEachIsInstalled() {
        val author = tokenOf("m2-author")
        val id = publish(author, "分享出去")
        login("m2-reader")
        val a = details(id)
        click(a.findViewById(R.id.share))
        var share = popup<ShareDialog>()

        // Weibo missing: a toast, the popup stays
        click(share.findViewById(R.id.WBShare))
        assertEquals("手机没有安装微博app", ShadowToast.getTextOfLatestToast())
        assertTrue(share.isShow)
        // Nothing was started, so the missing app is found before any intent is sent.
        assertNull(shadowOf(a).nextStartedActivity)

        // WeChat missing: the SDK finds no app to take the message; the popup closes all the same
        shadowOf(a.application).checkActivities(true)
        click(share.findViewById(R.id.WXShare))
        // With `checkActivities(true)`, Robolectric refuses intents that no known activity can
        // take, so nothing is recorded, yet the popup still closes.
        assertFalse(share.isShow)
        assertNull(shadowOf(a).nextStartedActivity)
        // WeChat installed: the SDK hands it the image message
        shadowOf(a.packageManager).addActivityIfNotPresent(ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"))
        click(a.findViewById(R.id.share))
        share = popup()
        click(share.findViewById(R.id.WXShare))
        val wx = shadowOf(a).nextStartedActivity
        assertEquals("com.tencent.mm", wx.component!!.packageName)
        // The SDK intent carries the same file path the share popup wrote.
        assertEquals(share.imagePath, wx.getStringExtra("_wximageobject_imagePath"))

        // Weibo installed: the image goes to it
        shadowOf(a.application).checkActivities(false)
        // Activity checks are switched off again and the Weibo package is installed, so the app
        // now sees Weibo and sends its intent.
        shadowOf(a.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.sina.weibo" })
        click(a.findViewById(R.id.share))
        share = popup()
        click(share.findViewById(R.id.WBShare))
        assertFalse(share.isShow)
        val wb = shadowOf(a).nextStartedActivity
        // The image goes out as a plain send intent aimed at the Weibo package with an image type.
        assertEquals(Intent.ACTION_SEND, wb.action)
        assertEquals("com.sina.weibo", wb.`package`)
        assertEquals("image/*", wb.type)
    }

    @Test
    fun m3CircleLinkShareOffersOnlyTheLinkAndSendsItToWeChat() {
        login("m3-user")
        // Circle 9 is the circle every post in this class is published to.
        val c = open(CircleDetailsActivity::class.java, Intent().putExtra("id", "9"))
        waitFor { text(c, R.id.circle_name).isNotEmpty() }
        click(c.findViewById(R.id.share))
        val share = popup<ShareWXDialog>()
        // The circle share offers only a link; the picture option is hidden.
        assertEquals(View.GONE, share.findViewById<View>(R.id.share_photo).visibility)
        click(share.findViewById(R.id.share_link))
        assertFalse(share.isShow)
        val wx = shadowOf(c).nextStartedActivity
        assertEquals("com.tencent.mm", wx.component!!.packageName)
        // The link carries the circle id, and the WeChat message title is the circle's name.
        assertEquals("https://share.example/circle.html?id=9", wx.getStringExtra("_wxwebpageobject_webpageUrl"))
        assertEquals("DE小生活", wx.getStringExtra("_wxobject_title"))
    }

    // G1, M1

    @Test
    fun g1PhotoPreviewSwipesLikesFollowsCommentsAndOffersMore() {
        val author = tokenOf("g1-author")
        val id = publish(author, "三张照片", photos = 3)
        comment(author, id, "第一条")
        login("g1-reader")
        val me = appToken()

        val a = details(id)
        click(row(a.mRecycler!!, 1))
        val p = follow(a, PhotoInsideActivity::class.java)
        // The preview was opened from the second photo, so it starts at "2/3".
        assertEquals("2/3", p.pageIndicator.text.toString())
        // Moving the pager by one updates the indicator to the last photo.
        p.photoPreviewView.mViewPager.currentItem = p.photoPreviewView.mViewPager.currentItem + 1
        settle()
        assertEquals("3/3", p.pageIndicator.text.toString())

        click(p.like_layout)
        waitFor { p.like_tv.text.toString() == "1" }
        assertEquals("YES", postOnBackend(id, me)!!.getString("isLike"))
        click(p.follow)
        waitFor { p.follow.text.toString() == "已关注" }
        click(p.follow)
        // As on the details screen, unfollowing goes through the confirm popup.
        click(popup<FollowDialog>().findViewById(R.id.noFollow))
        waitFor { p.follow.text.toString() == "关注" }

        // the comment list, and writing from it
        click(p.comment_layout)
        // The comment list popup loads its own copy of the comments, so the wait is on its
        // adapter.
        val listPop = popup<CommentListPopup>()
        val rv = listPop.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { rv.adapter!!.itemCount >= 1 }
        click(listPop.findViewById(R.id.input))
        // The comment input opens on top of the list popup; `popup()` returns that topmost one.
        send(popup(), "从预览里评论")
        // The count is 2, the seeded comment plus this one.
        waitFor { p.comment_tv.text.toString() == "2" }
        settle()
        assertEquals("从预览里评论", text(row(rv, 0), R.id.content))
        listPop.dismiss()
        // writing straight from the bar
        click(p.input_comment)
        send(popup(), "再来一条")
        waitFor { p.comment_tv.text.toString() == "3" }
        // One seeded comment plus the two written here gives 3 on the backend.
        assertEquals(3, postOnBackend(id)!!.getIntValue("commentCount"))

        click(p.more)
        val more = popup<MoreDialog>()
        assertEquals(View.GONE, more.findViewById<View>(R.id.delete).visibility)
        click(more.findViewById(R.id.collection))
        waitFor { p.mData!!.favourite == "YES" }
        assertEquals("YES", postOnBackend(id, me)!!.getString("isFavourite"))
    }

    @Test
    fun m1ShareFromThePhotoPreviewDrawsThePictureCardAndOffersIt() {
        val author = tokenOf("m1-author")
        val id = publish(author, "卡片分享")
        login("m1-reader")
        val a = details(id)
        click(row(a.mRecycler!!, 0))
        val p = follow(a, PhotoInsideActivity::class.java)
        click(p.share)
        // The picture card is a view of the preview screen itself; it is filled with the post's
        // text, circle and author.
        val card = p.sharePictureView
        assertEquals("卡片分享", text(card, R.id.content_share))
        assertEquals("DE小生活", text(card, R.id.circle_name_share))
        assertEquals("m1-author", text(card, R.id.nick_name_share))
        // The card stays hidden while the share image is still drawn from it.
        assertEquals(View.GONE, card.visibility)
        // The share bitmap is one screen wide and as tall as the card's measured share view.
        val bmp = BitmapFactory.decodeFile(popup<ShareDialog>().imagePath)
        assertEquals(p.resources.displayMetrics.widthPixels, bmp.width)
        assertEquals(card.findViewById<View>(R.id.shareView).measuredHeight, bmp.height)
        assertTrue(card.findViewById<View>(R.id.cover_img_share).height > 0) // the picture has its place
    }

    // G2

    @Test
    fun g2VideoPreviewPlaysPausesSeeksSwipesAndActsOnTheVideo() {
        val clip = "http://media.example/g2.mp4"
        // Robolectric's media player needs the clip's duration registered up front: 10 000 ms with
        // no preparation delay, which gives the "00:10" checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip)), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val author = tokenOf("g2-author")
        val id = publish(author, "看视频", video = clip)
        login("g2-reader")
        val me = appToken()
        // The ads list is saved under `ALL_ADS` before the screen opens; the last assertion of
        // this test expects an entry of contentType "2" among the contents.
        FileConfig.get().setStringApply("ALL_ADS", JSON.toJSONString(backend("GET", "/public/ads/list?pageSize=20&pageNo=1")))

        val a = details(id)
        click(a.mVideoLayout!!)
        val v = follow(a, VideoInsideActivity::class.java)
        val pager = v.mPagerAdapter!!
        waitFor { pager.count > 1 }
        settle()
        val first = pager.findPlayerInfo(0)!!
        // The looper is advanced on every poll, since playback starts through posted callbacks.
        waitFor { settle(50); first.vodPlayer.isPlaying }
        assertTrue(pager.getPlayer() === first.vodPlayer)

        // pause, play, seek to the middle
        click(first.pauseView!!)
        assertFalse(first.vodPlayer.isPlaying)
        click(first.pauseView!!)
        assertTrue(first.vodPlayer.isPlaying)
        settle(600)
        val bar: PointSeekBar = first.seekBar!!
        // The x is the middle of the track without its padding; a tap there seeks to half of 10 s,
        // so the current time reads "00:05".
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) / 2f
        val t = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        settle(600)
        assertEquals("00:05", first.currentView!!.text.toString())
        assertEquals("00:10", first.durationView!!.text.toString())

        // like, follow, comment on the page
        val page = v.verticalViewPager.findViewById<View>(0)
        // The first page is looked up by view id 0.
        click(page.findViewById(R.id.favoriteLayout))
        waitFor { text(page, R.id.likeText) == "1" }
        click(page.findViewById(R.id.followView))
        waitFor { text(page, R.id.followView) == "已关注" }
        assertEquals("YES", postOnBackend(id, me)!!.getString("isFollow"))
        // `share_text` is what opens the comment input on this page.
        click(page.findViewById(R.id.share_text))
        send(popup(), "好看")
        waitFor { text(page, R.id.commentCountTv) == "1" }
        click(page.findViewById(R.id.comment_layout))
        val listPop = popup<CommentListPopup>()
        waitFor { listPop.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount >= 1 }
        listPop.dismiss()
        click(page.findViewById(R.id.moreView))
        click(popup<MoreDialog>().findViewById(R.id.collection))
        // The collect result is stored in the screen's own contents list, item 0 being the opened
        // video.
        waitFor { v.mContentsList[0].favourite == "YES" }
        assertEquals("YES", postOnBackend(id, me)!!.getString("isFavourite"))
        click(page.findViewById(R.id.shareView))
        assertTrue(File(popup<ShareDialog>().imagePath!!).exists())
        popup<ShareDialog>().dismiss()

        // swipe to the next video: it plays, the first pauses; at the end more (and ads) are added
        v.verticalViewPager.setCurrentItem(1, false)
        settle()
        // Jumping without animation makes page 1 current; its player must start and the first one
        // stop.
        val second = pager.findPlayerInfo(1)!!
        waitFor { settle(50); second.vodPlayer.isPlaying }
        assertFalse(first.vodPlayer.isPlaying)
        val before = pager.count
        // Reaching the last page is what makes the pager load more items, so its count grows.
        v.verticalViewPager.setCurrentItem(before - 1, false)
        waitFor { pager.count > before }
        settle()
        assertTrue(v.mContentsList.any { it.contentType == "2" })
    }

    // I1

    @Test
    fun i1ReportNeedsAReasonFromTheDictionaryAndADescriptionWithinItsLimit() {
        val author = tokenOf("i1-author")
        val authorId = idOf(author)
        login("i1-reader")
        val r = open(ReportActivity::class.java, Intent().putExtra("targetId", authorId))
        // The wait on `Kalle.contain(50)` holds until the report types have arrived, as the
        // trailing note says.
        waitFor { !Kalle.contain(50) } // the ILLEGAL_TYPE dictionary has come
        val content = r.findViewById<EditText>(R.id.content)

        click(r.findViewById(R.id.reportBtn))
        assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast())
        click(r.findViewById(R.id.selectReportTypeLayout))
        val pop = popup<ReportPopup>()
        val reasons = pop.findViewById<RecyclerView>(R.id.recycler_view)
        settle()
        // Each reason row is scrolled into view and read, so the whole list is checked in its
        // order.
        val names = (0 until reasons.adapter!!.itemCount).map { text(row(reasons, it), R.id.name) }
        assertEquals(listOf("色情低俗", "政治敏感", "违法犯罪", "垃圾广告", "人身攻击", "其他"), names)
        // Row 3 is the fourth reason, stored as type "SPAM" below; picking it closes the popup and
        // shows the choice.
        click(row(reasons, 3))
        assertFalse(pop.isShow)
        assertEquals("垃圾广告", text(r, R.id.selectReportType))

        click(r.findViewById(R.id.reportBtn))
        assertEquals("请输入描述内容", ShadowToast.getTextOfLatestToast())
        // 280 units at most: a Chinese character counts two
        content.setText("广".repeat(150))
        // Typing 150 characters would be 300 units, so only 140 are kept and the counter reads
        // 280.
        assertEquals(140, content.text.length)
        assertEquals("280", text(r, R.id.text_count))
        content.setText("一直发广告")
        assertEquals("10", text(r, R.id.text_count))
        click(r.findViewById(R.id.reportBtn))
        waitFor { r.isFinishing }
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast())
        val report = reports().last()
        // The shown reason is sent as its type code.
        assertEquals("SPAM", report.getString("type"))
        assertEquals(authorId, report.getString("targetId"))
        assertEquals("CONTENT", report.getString("targetType"))
        assertEquals("一直发广告", report.getString("description"))
    }

    /** The reports the backend stand-in has stored (it offers no endpoint to list them). */
    @Suppress("UNCHECKED_CAST")
    private fun reports(): List<JSONObject> {
        // Reaches into the server's private `store` field and its `reports` list by reflection, so
        // renaming either field breaks this helper.
        val store = TestBackend.server.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(TestBackend.server)
        return store.javaClass.getDeclaredField("reports").apply { isAccessible = true }.get(store) as List<JSONObject>
    }

    // A4, G1: comment pages

    @Test
    fun a4AFailedNextCommentPageIsRetriedFromItsFooterAndAReloadStartsFromTheFirstPage() {
        val id = publish(tokenOf("a4p-author"), "翻页")
        repeat(25) { comment(tokenOf("a4p-author"), id, "评论$it") }
        val a = details(id)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // The next-page request made inside the block fails, and the list's footer shows the
        // failed state.
        backendDown {
            list.scrollToPosition(a.mAdapter!!.itemCount - 1)
            waitFor { settle(); a.mAdapter!!.loadMoreModule.loadMoreStatus == LoadMoreStatus.Fail }
        }
        // The last adapter position is the load-more footer; clicking it retries the same page.
        click(row(list, a.mAdapter!!.itemCount - 1))
        waitFor { a.mAdapter!!.data.size == 25 }
        assertEquals("评论0", a.mAdapter!!.data[24].content)
        // logging in reloads the post and its first comment page
        login("a4p-reader")
        // After the login the list holds only the first page again, newest first.
        waitFor { a.mAdapter!!.data.size == 20 }
        assertEquals("评论24", a.mAdapter!!.data[0].content)
    }

    @Test
    fun g1AFailedNextPageInThePreviewsCommentListIsRetriedFromItsFooter() {
        val id = publish(tokenOf("g1p-author"), "预览翻页")
        repeat(25) { comment(tokenOf("g1p-author"), id, "评论$it") }
        login("g1p-reader")
        val a = details(id)
        click(row(a.mRecycler!!, 0))
        val p = follow(a, PhotoInsideActivity::class.java)
        click(p.comment_layout)
        val rv = popup<CommentListPopup>().findViewById<RecyclerView>(R.id.recycler_view)
        // The popup's list uses the same adapter class as the details screen, so its load-more
        // module can be checked the same way.
        val adapter = rv.adapter as DetailsInsideAdapter
        waitFor { adapter.data.size == 20 }
        backendDown {
            rv.scrollToPosition(adapter.itemCount - 1)
            waitFor { settle(); adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.Fail }
        }
        // As on the details screen, clicking the footer retries the failed page.
        click(row(rv, adapter.itemCount - 1))
        waitFor { adapter.data.size == 25 }
        assertEquals("评论0", adapter.data[24].content)
    }

    // A6: a comment row bound again after scrolling away

    @Test
    fun a6AReplyAndItsLikeStayAndADeletedReplyStaysGoneWhenTheRowIsBoundAgain() {
        val author = tokenOf("a6b-author")
        val id = publish(author, "滚动回来")
        // Twenty comments make the list long enough that row 1 is scrolled off and rebound.
        repeat(20) { comment(author, id, "评论$it") }
        login("a6b-reader")
        val a = details(id)
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Looked up again every time, since the row and its nested list are new views after
        // rebinding.
        fun replies() = row(list, 1).findViewById<RecyclerView>(R.id.rv_comment)
        // Scrolls down 200 pixels at a time until the end; `row` later scrolls back to position 1,
        // forcing the row to be bound again.
        fun away() { while (list.canScrollVertically(1)) { list.scrollBy(0, 200); settle(20) } }
        click(row(list, 1).findViewById(R.id.top_layout))
        click(popup<CommentMoreDialog>().findViewById(R.id.reply))
        send(popup(), "回一句")
        waitFor { replies().adapter!!.itemCount == 1 }
        click(row(replies(), 0).findViewById(R.id.fabulous_btn))
        waitFor { text(row(replies(), 0), R.id.fabulous_count) == "1" }
        away()
        // The reply's like count must survive rebinding, so it is kept with the data and not only
        // in the view.
        assertEquals("1", text(row(replies(), 0), R.id.fabulous_count))
        click(row(replies(), 0))
        click(popup<CommentMoreDialog>().findViewById(R.id.delete))
        waitFor { replies().adapter!!.itemCount == 0 }
        away()
        // The deleted reply must not come back when the row is bound again.
        assertEquals(0, replies().adapter!!.itemCount)
    }

    // M2: the picture file gone before WeChat (not installed) is chosen

    @Test
    fun m2SharingAPictureWhoseFileIsGoneClosesThePopupWithoutACrash() {
        val id = publish(tokenOf("m2g-author"), "图片没了")
        login("m2g-reader")
        val a = details(id)
        click(a.findViewById(R.id.share))
        val share = popup<ShareDialog>()
        // The share image is deleted before a target is chosen; WeChat is not registered in this
        // test.
        assertTrue(File(share.imagePath!!).delete())
        click(share.findViewById(R.id.WXShare))
        // The popup still closes and the test finishes without an exception.
        assertFalse(share.isShow)
    }
}
