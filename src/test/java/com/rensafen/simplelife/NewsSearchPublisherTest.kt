/*
 * Drives the app's news, chat, search and other-user screens in Robolectric against the test
 * backend, and checks what they show and what reaches the server. Each test first prepares data by
 * calling the backend directly as separate users (user, post, patch, backend). It then signs one
 * of them into the app and starts real activities, or the main screen's news page, through start
 * or news. Helpers then lay lists out, tap rows, pull up for the next page and read the popups
 * that are showing. Finally the test asserts on the adapters' data, the views' texts and
 * visibility, the intents the taps start, and the backend's records. Every controller started here
 * is kept in screens so that it can be torn down after the test.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.chad.library.adapter.base.BaseQuickAdapter
import com.rensafen.simplelife.chat.ChatActivity
import com.rensafen.simplelife.circle.CircleActivity
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.news.MainNewsFragment
import com.rensafen.simplelife.news.SelectChatActivity
import com.rensafen.simplelife.news.SystemMessageActivity
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.search.SearchCircleFragment
import com.rensafen.simplelife.search.SearchPictureFragment
import com.rensafen.simplelife.search.SearchUserFragment
import com.rensafen.simplelife.search.SearchVideoFragment
import com.zwlee.network.Kalle
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder
import java.time.Duration

/** Jobs E1-E7 (news, chat), F1-F3 (search) and J1-J4 (another user's page), through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
class NewsSearchPublisherTest {

    /** Screens started here; destroyed after each test, so none of them hears a later test's events. */
    private val screens = ArrayList<ActivityController<*>>()

    /**
     * Runs before each test. It leaves no sticky event behind:
     * newsTabAskedForBeforeTheNewsPageExists posts a sticky MainNewsEvent, and EventBus would hand
     * that event to any later MainActivity, which would then open a tab on its own.
     */
    @Before
    fun clean() {
        // The expression is evaluated only for its side effect of touching the server property
        // before any request is made.
        TestBackend.server
        EventBus.getDefault().removeAllStickyEvents()
    }

    @After
    fun close() {
        // Screens are destroyed in reverse order of starting, so the last one opened goes first.
        // Each destroy is wrapped in runCatching, so one screen that throws does not stop the
        // others from being destroyed or the logout from running.
        screens.reversed().forEach { runCatching { it.destroy() } }
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    // ------------------------------------------------------------------ helpers

    /** A user signed in on the backend only (the app stays as it is): id and token. */
    private fun user(code: String): Pair<Long, String> {
        // Signs in through the third-party login path with the given code, URL-encoded; the
        // response is the token as a String. Each distinct code gives a distinct user, and its
        // nickname shows in the app as the code itself (for example "e1-anna").
        val token = backend("GET", "/public/third-party/oauth/wechat-open/login?code=${URLEncoder.encode(code, "UTF-8")}&deviceType=Android") as String
        // The token is used to fetch the signed-in user, and the id is read from that JSON. The
        // result is a pair of (id, token), which tests destructure and skip with _ where a part is
        // not needed.
        return (backend("GET", "/api/auth/user", token) as JSONObject).getLong("id") to token
    }

    /** PATCH (which backend() lacks) as the token's user. */
    private fun patch(path: String, token: String, json: String = "{}") {
        // The body is sent as JSON. With the default of "{}", a call like the like or
        // add-to-favourite paths sends an empty object.
        val body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)
        // The token goes into the Authorization header as it is, with no prefix. The response is
        // closed without its status being read, so a refused PATCH shows up only in the assertions
        // that follow.
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(TestBackend.server.root() + path)
            .header("Authorization", token).patch(body).build()).execute().close()
    }

    /** Publishes a post (PIC or VID) as the token's user; answers its id. */
    private fun post(token: String, text: String, type: String = "PIC"): String {
        // Every post reuses one seeded image as its attachment and its cover, and the video URL is
        // that image URL with ".mp4" appended, so PIC and VID posts carry the same picture.
        val img = TestBackend.server.root() + "/public/third-party/files/seed/circle-9.png"
        // A ratio of "1" makes the picture square. f3 relies on this when it asserts that the
        // shown image's width equals its height.
        val att = JSONArray().fluentAdd(JSONObject().fluentPut("attachmentUrl", img).fluentPut("ratio", "1"))
        // The backend answers the new post's id as a String. Tests compare it directly with the
        // "id" extra of the detail screen's intent.
        return backend("POST", "/api/auth/contents", token, JSONObject().fluentPut("type", type).fluentPut("content", text)
            .fluentPut("videoUrl", "$img.mp4").fluentPut("coverUrl", img).fluentPut("attachments", att).toJSONString()) as String
    }

    /**
     * GETs a paged endpoint and returns only its "records" array, each entry as a JSONObject. The
     * token may be null for public paths.
     */
    private fun records(path: String, token: String?) = (backend("GET", path, token) as JSONObject).getJSONArray("records").map { it as JSONObject }
    /**
     * Gives the ids of the users the token's user follows, in the order the backend lists them.
     */
    private fun followings(token: String) = records("/api/auth/user/followings", token).map { it.getLong("id") }

    /**
     * Reads the adapter's backing list rather than the views on screen, so it counts rows that are
     * not laid out, and it excludes headers and the load-more footer.
     */
    private fun data(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<*, *>).data

    /** Waits until no request with this tag is pending. */
    private fun settled(tag: Int) = waitFor { !Kalle.contain(tag) }

    /**
     * Starts an activity through the app's own launch path, with every extra as a String, because
     * the screens read "id" and "nickName" as strings.
     */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        // The extras are put into the intent in the order they were given.
        extras.forEach { intent.putExtra(it.first, it.second) }
        // setup() runs the lifecycle to resumed and visible. The controller is recorded in screens
        // so that close() destroys it even when the test fails.
        return Robolectric.buildActivity(cls, intent).setup().also { screens.add(it) }.get()
    }

    /**
     * Fails at once with a NullPointerException when the id is not in the activity's current
     * layout, so a missing view stops the test at its lookup.
     */
    private fun <V : View> Activity.v(id: Int): V = findViewById<V>(id)!!
    /**
     * Does the same lookup within a single view's subtree, such as a row, a page or a popup's
     * window.
     */
    private fun <V : View> View.v(id: Int): V = findViewById<V>(id)!!

    /** Lays the list out on a phone-sized area and answers its shown rows (headers included). */
    private fun rows(rv: RecyclerView): List<View> {
        // Gives the list an exact size of 720 by 4000 pixels, tall enough that a page of about
        // twenty rows is laid out and bound in one pass.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 4000)
        // findViewHolderForAdapterPosition returns null for positions that were not laid out, and
        // mapNotNull drops them. The indices of the result therefore match adapter positions only
        // while every row fits, for example index 0 being the system row in e1.
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Returns null rather than failing when the row has no view with this id. f3 uses this to
     * compare the like count with "1" while the count is still changing.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id)?.text?.toString()

    /** The window of the showing popup (an android.app.Dialog) that holds a view with this id. */
    private fun popup(id: Int): View =
        ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(id) != null }.last().window!!.decorView

    /**
     * Fails when no showing popup holds the id, so the tap also asserts that the popup is there.
     */
    private fun tapPopup(id: Int) = popup(id).v<View>(id).performClick()

    /** A user's scroll to the end of the list and pull up there: asks for the next page. */
    private fun pullUp(layout: ViewGroup) {
        // The refresh layout's first child must be its RecyclerView; the cast throws otherwise.
        val rv = layout.getChildAt(0) as RecyclerView
        // Scrolls to the last adapter position, and then lays the list out so that the scroll
        // takes effect before the touch arrives.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        rows(rv)
        // All events share one time, t, as both their down time and their event time. The sequence
        // is a press at y=900, a small move to 860 that starts the drag, a long move up to 300 and
        // a release there, which is an upward pull of 600 pixels.
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0)
        listOf(ev(MotionEvent.ACTION_DOWN, 900f), ev(MotionEvent.ACTION_MOVE, 860f), ev(MotionEvent.ACTION_MOVE, 300f),
            ev(MotionEvent.ACTION_UP, 300f)).forEach { layout.dispatchTouchEvent(it) }
    }

    /**
     * Types a word into a search box and presses the keyboard's search action. By default the box
     * is the news page's box; the search screen's box is passed in explicitly.
     */
    private fun search(root: View, word: String, editId: Int = R.id.editNickName) {
        val edit = root.v<EditText>(editId)
        edit.setText(word)
        // Typing fires a request under tag 32. Waiting for it here means its late reply cannot
        // change the panels after the search has been submitted.
        settled(32) // the circle suggestions typing brings up (search screen)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Taps the view and answers the screen the tap started (the class name and its extras). */
    private fun opens(activity: Activity, view: View): Intent {
        // Clears the queue of started activities first, so the intent returned is the one started
        // by this tap, not by an earlier one.
        shadowOf(activity).clearNextStartedActivities()
        view.performClick()
        // Is null when the tap started nothing, so callers that dereference the component fail
        // there.
        return shadowOf(activity).nextStartedActivity
    }

    /** The main screen on its news tab, showing the news page of this tab index (0 messages .. 3 comments). */
    private fun news(tab: Int): Pair<ActivityController<MainActivity>, View> {
        // Starts the main screen with no extras, and tracks it like start() does. The controller
        // is returned so that the caller can pause and resume it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }
        val main = controller.get()
        // Switches the bottom navigation to the news tab. The MainNewsFragment must then be the
        // only fragment of its class.
        main.v<View>(R.id.navigation_btn_news).performClick()
        val page = main.supportFragmentManager.fragments.filterIsInstance<MainNewsFragment>().single()
        // Counts the child pages that exist before switching, because tapping a tab adds one page.
        // For example, one page shown plus a tap on tab 2 means waiting for two.
        val shown = page.childFragmentManager.fragments.size
        // Tab 0 is the page shown first, so only the other tabs are tapped, through the rows of
        // the tab strip's list.
        if (tab > 0) rows(page.view!!.v<View>(R.id.tab_view).v(R.id.view_recycler))[tab].performClick()
        // For tab 0 the wait is for exactly one child page. For any other tab it is for the count
        // before the tap plus one.
        waitFor { page.childFragmentManager.fragments.size == if (tab > 0) shown + 1 else 1 }
        // The most recently added child page is taken to be the tab that was asked for.
        return controller to page.childFragmentManager.fragments.last().view!!
    }

    // ------------------------------------------------------------------ E: news and chat

    @Test
    fun e1_messagesShowOneRowPerPersonWithUnreadCountsAndTheSystemRow_filterAndTapOpenTheChat() {
        // Anna sends two messages and Bob one, so the list holds the system row plus one row per
        // sender. Bob's row comes first with "1", and Anna's follows with "2".
        val (meId, _) = user("e1-me")
        val (annaId, anna) = user("e1-anna")
        val (_, bob) = user("e1-bob")
        backend("POST", "/api/auth/user/$meId/msgs", anna, """{"content":"hi"}""")
        backend("POST", "/api/auth/user/$meId/msgs", anna, """{"content":"are you there?"}""")
        backend("POST", "/api/auth/user/$meId/msgs", bob, """{"content":"hello"}""")
        login("e1-me")
        val (controller, page) = news(0)
        val main = controller.get()
        val list = page.v<RecyclerView>(R.id.recycler_view)
        // Three adapter items: the system row and the two senders.
        waitFor { list.adapter!!.itemCount == 3 }
        var shown = rows(list)
        assertEquals("系统消息", text(shown[0], R.id.user_name))
        // The system row's badge can appear after the list itself, so the test waits for its
        // visibility before reading its count.
        waitFor { shown[0].v<View>(R.id.unreadCount).visibility == View.VISIBLE }
        assertEquals("1", text(shown[0], R.id.unreadCount))
        assertEquals(listOf("e1-bob", "e1-anna"), shown.drop(1).map { text(it, R.id.name) })
        assertEquals(listOf("1", "2"), shown.drop(1).map { text(it, R.id.unreadCount) })

        // Filtering by "anna" keeps only Anna's row, and it shows the clear button. Clearing
        // brings back both rows in the same order.
        search(page, "anna")
        assertEquals(View.VISIBLE, page.v<View>(R.id.clear).visibility)
        shown = rows(list)
        assertEquals(listOf("e1-anna"), shown.drop(1).map { text(it, R.id.name) })
        page.v<View>(R.id.clear).performClick()
        shown = rows(list)
        assertEquals(listOf("e1-bob", "e1-anna"), shown.drop(1).map { text(it, R.id.name) })

        // shown[2] is Anna's row after the system row and Bob's row. Its intent must carry her id
        // and nickname as String extras.
        val chat = opens(main, shown[2])
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(annaId.toString(), chat.getStringExtra("id"))
        assertEquals("e1-anna", chat.getStringExtra("nickName"))
        // For the system row, the tap goes to its first child view rather than to the row itself.
        assertEquals(SystemMessageActivity::class.java.name, opens(main, (shown[0] as ViewGroup).getChildAt(0)).component!!.className)
        assertEquals(SelectChatActivity::class.java.name, opens(main, page.v(R.id.select_person)).component!!.className)
    }

    /**
     * A new user has one system message. Pulling up asks for page 2, which comes back empty, and
     * the list must not repeat the row. Opening the system messages counts as reading them, so the
     * badge on the news page's system row is then gone.
     */
    @Test
    fun e2_systemMessagesArePaged_andReadingThemClearsTheBadge() {
        login("e2-me")
        val sys = start(SystemMessageActivity::class.java)
        val list = sys.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 1 }
        assertEquals("欢迎来到DE小生活", text(rows(list)[0], R.id.title))
        pullUp(sys.v(R.id.refreshLayout))
        // The wait is for the requests under tag 1 to finish after the pull.
        settled(1)
        assertEquals(1, data(list).size) // page 2 is empty: nothing repeated
        val (_, page) = news(0)
        // The wait is for that tag again, this time on the new news page, before its badge is
        // read.
        settled(1)
        assertEquals(View.GONE, rows(page.v(R.id.recycler_view))[0].v<View>(R.id.unreadCount).visibility)
    }

    /**
     * One like and one collection by the same fan give two rows, and both name the fan. Tapping
     * the second row must open the liked post by its id.
     */
    @Test
    fun e3_likesAndCollectionsOfMyPostsNameWhoDidIt_tapOpensThePost() {
        val (_, me) = user("e3-me")
        val postId = post(me, "e3 post")
        val (_, fan) = user("e3-fan")
        // The like and the collection are made as the fan, so both notices go to the post's
        // author.
        patch("/api/auth/contents/$postId/like", fan)
        patch("/api/auth/contents/$postId/add-to-favourite", fan)
        login("e3-me")
        val (controller, page) = news(1)
        val list = page.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 2 }
        val shown = rows(list)
        assertEquals(listOf("e3-fan", "e3-fan"), shown.take(2).map { text(it, R.id.content) })
        val detail = opens(controller.get(), shown[1])
        assertEquals(DetailsInsideActivity::class.java.name, detail.component!!.className)
        assertEquals(postId, detail.getStringExtra("id"))
    }

    /**
     * Fan follows me, so tab 2 lists the fan with a follow button. Following back and then
     * unfollowing must change both the button's label and my following list on the backend.
     * Unfollowing needs the confirm popup. Tapping the row opens the fan's page.
     */
    @Test
    fun e4_newFollowersCanBeFollowedBackAndUnfollowed_tapOpensTheirPage() {
        val (meId, me) = user("e4-me")
        val (fanId, fan) = user("e4-fan")
        backend("POST", "/api/auth/user/$meId/follow", fan)
        login("e4-me")
        val (controller, page) = news(2)
        val list = page.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 1 }
        val row = rows(list)[0]
        val btn = row.v<TextView>(R.id.concern_btn)
        assertEquals("e4-fan", text(row, R.id.content))
        assertEquals("关注", btn.text.toString())
        // The label changes only after the server replies, which is why the test waits for it.
        btn.performClick()
        waitFor { btn.text.toString() == "已关注" }
        assertEquals(listOf(fanId), followings(me))
        btn.performClick()
        // The second tap does not unfollow on its own; it opens a popup, and only the tap on
        // noFollow unfollows.
        tapPopup(R.id.noFollow)
        waitFor { btn.text.toString() == "关注" }
        assertEquals(emptyList<Long>(), followings(me))
        val opened = opens(controller.get(), row)
        assertEquals(PublisherActivity::class.java.name, opened.component!!.className)
        assertEquals(fanId.toString(), opened.getStringExtra("id"))
    }

    /**
     * With app notifications turned off on the device, the comments page shows a bar that links to
     * the app's notification settings. Dismissing the bar stores a flag, so the bar stays hidden
     * when the screen is paused and resumed.
     */
    @Test
    fun e5_commentsOnMyPostsOpenThePost_andTheNotificationBarStaysDismissed() {
        val (_, me) = user("e5-me")
        val postId = post(me, "e5 post")
        val (_, fan) = user("e5-fan")
        backend("POST", "/api/auth/contents/$postId/comments", fan, """{"content":"nice"}""")
        login("e5-me")
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // This makes the notification manager report notifications as disabled, which is the
        // condition under which the bar shows.
        shadowOf(nm).setNotificationsEnabled(false)
        val (controller, page) = news(3)
        val main = controller.get()
        val bar = page.v<View>(R.id.topLayout)
        assertEquals(View.VISIBLE, bar.visibility)
        // The link must start the system's per-app notification settings action, which is checked
        // through the intent's action rather than a component.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opens(main, page.v(R.id.notification_permission)).action)
        page.v<View>(R.id.notice_off).performClick()
        assertEquals(View.GONE, bar.visibility)
        // Resuming must read the stored flag rather than show the bar again.
        controller.pause().resume()
        assertEquals(View.GONE, bar.visibility)
        // The flag lives in FileConfig under "Notification", so the dismissal outlasts the screen.
        assertTrue(FileConfig.get().getBoolean("Notification", false))

        val list = page.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 1 }
        val row = rows(list)[0]
        assertEquals("e5-fan", text(row, R.id.content))
        // The comment row carries the commented post's id as its "id" extra.
        assertEquals(postId, opens(main, row).getStringExtra("id"))
    }

    @Test
    fun e6_chooseSomeoneIFollowToChatWith_filteredByName() {
        val (_, me) = user("e6-me")
        val (annaId, _) = user("e6-anna")
        val (bobId, _) = user("e6-bob")
        backend("POST", "/api/auth/user/$annaId/follow", me)
        backend("POST", "/api/auth/user/$bobId/follow", me)
        login("e6-me")
        val act = start(SelectChatActivity::class.java)
        val list = act.v<RecyclerView>(R.id.recycler)
        waitFor { data(list).size == 2 }
        // Rows with no name view, such as a footer, are skipped by mapNotNull.
        fun names() = rows(list).mapNotNull { it.findViewById<TextView>(R.id.name)?.text?.toString() }
        assertEquals(listOf("e6-bob", "e6-anna"), names())
        val root = act.window.decorView
        search(root, "   ") // blank: the list stays
        assertEquals(2, names().size)
        search(root, "anna")
        assertEquals(listOf("e6-anna"), names())
        act.v<View>(R.id.clear).performClick()
        assertEquals(listOf("e6-bob", "e6-anna"), names())
        // rows(list)[1] is Anna, the second entry after Bob.
        val chat = opens(act, rows(list)[1])
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(annaId.toString(), chat.getStringExtra("id"))
        assertEquals("e6-anna", chat.getStringExtra("nickName"))
    }

    /** The list's load-more footer state; scrolling to the end asks for the next page. */
    private fun footer(list: RecyclerView) = (list.adapter as BaseQuickAdapter<*, *>).loadMoreModule
    /** A next page that fails leaves the footer failed and the list shown; a tap on the footer loads it to [size] rows. */
    private fun failedLoadMoreIsRetried(list: RecyclerView, loadingView: View, size: Int) {
        // Lets a frame pass first, so the list is laid out before it is driven to its end.
        frame()
        // While the backend is down, laying out the list reaches its end, which asks for the next
        // page. The wait lasts until that request is no longer Loading.
        backendDown {
            rows(list)
            waitFor { footer(list).loadMoreStatus != com.chad.library.adapter.base.loadmore.LoadMoreStatus.Loading }
        }
        // After the failure the footer must stay failed. The full-screen loading view must stay
        // hidden, so the rows already shown stay in place.
        assertEquals(com.chad.library.adapter.base.loadmore.LoadMoreStatus.Fail, footer(list).loadMoreStatus)
        assertEquals(View.GONE, loadingView.visibility)
        // The last laid-out row is the footer, and tapping it asks for the same page again. With
        // pages of 20, that brings the list to size.
        rows(list).last().performClick()
        waitFor { data(list).size == size }
    }

    /**
     * A sticky event for tab 2 is posted before MainActivity exists. The news page must pick it up
     * when it is created and show the ConcernsFragment page without being tapped.
     */
    @Test
    fun newsTabAskedForBeforeTheNewsPageExists_opensThatTab() {
        login("n13-me")
        EventBus.getDefault().postSticky(com.rensafen.simplelife.news.MainNewsEvent(2)) // as a push's link does
        val main = start(MainActivity::class.java)
        waitFor { main.supportFragmentManager.fragments.filterIsInstance<MainNewsFragment>().singleOrNull()
            ?.childFragmentManager?.fragments?.any { it is com.rensafen.simplelife.news.ConcernsFragment && it.isVisible } == true }
    }

    /**
     * 21 likes and 21 comments give tabs 1 and 3 a first page of 20. The failed second page is
     * then retried up to 21. Each pass through the loop calls news(), which starts a fresh main
     * screen.
     */
    @Test
    fun likesAndCommentsLoadMoreThatFails_keepsTheListAndTheFooterRetriesThatPage() {
        val (_, me) = user("n12-me")
        val (_, fan) = user("n12-fan")
        val posts = (0 until 21).map { post(me, "n12 post $it") }
        posts.forEach { patch("/api/auth/contents/$it/like", fan) }
        // All 21 comments are made on the first post, so the comment count does not depend on how
        // many posts exist.
        repeat(21) { backend("POST", "/api/auth/contents/${posts[0]}/comments", fan, """{"content":"c$it"}""") }
        login("n12-me")
        for (tab in listOf(1, 3)) {
            val page = news(tab).second
            val list = page.v<RecyclerView>(R.id.recycler_view)
            // 20 is one full page; the 21st row can come only from page 2.
            waitFor { data(list).size == 20 }
            failedLoadMoreIsRetried(list, page.v(R.id.loadingView), 21)
        }
    }

    @Test
    fun chooseSomeoneToChat_aFailedLoadMoreRetriesThatPage_andMorePagesKeepTheSearch() {
        val (_, me) = user("s14-me")
        (0..40).forEach { backend("POST", "/api/auth/user/${user("s14-u%02d".format(it)).first}/follow", me) }
        login("s14-me")
        val act = start(SelectChatActivity::class.java)
        val list = act.v<RecyclerView>(R.id.recycler)
        waitFor { data(list).size == 20 }
        // The retry is checked at 40 rows, which is pages 1 and 2. Page 3, with s14-u00, has not
        // been asked for yet.
        failedLoadMoreIsRetried(list, act.v(R.id.loadingView), 40)
        fun names() = data(list).map { (it as com.rensafen.simplelife.news.model.FollowData).nickName }
        // Index 20 is the first row of page 2. Counting down from s14-u40, that row is s14-u20, so
        // a retry that skipped to page 3 would fail here.
        assertEquals("s14-u20", names()[20]) // page 2 is not skipped
        search(act.window.decorView, "s14-u0")
        // The prefix matches nine of the 40 loaded names, s14-u09 down to s14-u01.
        assertEquals((9 downTo 1).map { "s14-u0$it" }, names())
        // Tapping the footer loads page 3. Its one entry, s14-u00, matches the search, so it is
        // appended and the filter still holds.
        rows(list).last().performClick()
        waitFor { footer(list).loadMoreStatus != com.chad.library.adapter.base.loadmore.LoadMoreStatus.Loading }
        assertEquals((9 downTo 0).map { "s14-u0$it" }, names())
    }

    /** Types into the chat's input popup and sends. */
    private fun send(chat: ChatActivity, words: String) {
        // Tapping the input bar opens a popup, which has its own input field with the same id. The
        // field is therefore read from the popup's window, not from the activity.
        chat.v<View>(R.id.input).performClick()
        val pop = popup(R.id.send)
        pop.v<EditText>(R.id.input).setText(words)
        pop.v<View>(R.id.send).performClick()
        // Waits for the request under tag 7 to finish.
        settled(7)
    }

    /**
     * The chat screen reads the other user's id and nickname as String extras.
     */
    private fun chat(id: Long, name: String) = start(ChatActivity::class.java, "id" to id.toString(), "nickName" to name)

    @Test
    fun e7_chatLoadsOldestFirst_aSentMessageShowsOnMySideAndReachesTheOtherUser() {
        val (meId, me) = user("e7-me")
        val (annaId, anna) = user("e7-anna")
        backend("POST", "/api/auth/user/$meId/msgs", anna, """{"content":"one"}""")
        backend("POST", "/api/auth/user/$annaId/msgs", me, """{"content":"two"}""")
        backend("POST", "/api/auth/user/$meId/msgs", anna, """{"content":"three"}""")
        login("e7-me")
        val chat = chat(annaId, "e7-anna")
        assertEquals("e7-anna", chat.v<TextView>(R.id.chat_title).text.toString())
        val list = chat.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 3 }
        fun said() = rows(list).map {
            // A row belongs to me when its right layout is visible; any other row is read from the
            // left side.
            if (it.v<View>(R.id.right_layout).visibility == View.VISIBLE) "me:" + text(it, R.id.right_content) else "her:" + text(it, R.id.left_content)
        }
        assertEquals(listOf("her:one", "me:two", "her:three"), said())
        send(chat, "four")
        assertEquals(listOf("her:one", "me:two", "her:three", "me:four"), said())
        // Anna has a single message notice, and it sums up the thread: its author is me, its
        // content is the latest message, and its unread count is 2.
        val notice = records("/api/auth/notices?noticeType=MESSAGE&pageNo=1&pageSize=20", anna).single()
        assertEquals(meId, notice.getLong("createdById"))
        assertEquals("four", notice.getString("content"))
        assertEquals(2, notice.getIntValue("unreadCount")) // "two" and "four"
        assertEquals("four", records("/api/auth/msgs?userId=$meId&pageNo=1&pageSize=100", anna).last().getString("content"))
        // The list stays at four items afterwards.
        send(chat, "") // an empty message is refused by the server and not shown
        assertEquals(4, data(list).size)
    }

    /**
     * Shy's privacy is set inside extField5 as a JSON string. Until Shy follows me, my message is
     * refused, both on the screen and on the server. After Shy follows me, the same message goes
     * through.
     */
    @Test
    fun e7_whispersAreRefusedWhereTheirPrivacySaysFollowersOnly() {
        val (meId, _) = user("e7-me2")
        val (shyId, shy) = user("e7-shy")
        // The privacy setting is a string that itself holds JSON, so its quotes are escaped twice:
        // once for the Kotlin string and once for the JSON.
        patch("/api/auth/user", shy, """{"extField5":"{\"privacy\":{\"followerWhisperOnly\":\"YES\"}}"}""")
        login("e7-me2")
        val chat = chat(shyId, "e7-shy")
        val list = chat.v<RecyclerView>(R.id.recycler_view)
        // Waits for the request under tag 8 to finish before sending.
        settled(8)
        send(chat, "psst")
        assertEquals(0, data(list).size)
        assertEquals(0, records("/api/auth/msgs?userId=$meId", shy).size)
        // Here Shy follows me, not the other way round.
        backend("POST", "/api/auth/user/$meId/follow", shy)
        send(chat, "psst")
        assertEquals(1, data(list).size)
        assertEquals("psst", records("/api/auth/msgs?userId=$meId", shy).single().getString("content"))
    }

    /**
     * No login() is called here, and close() logged out the previous user. Follow and block each
     * ask for the login popup, and so does sending in the chat. The other user must then have no
     * follow or message notices.
     */
    @Test
    fun loggedOut_followBlockAndSendAskToLogInAndSendNothing() {
        val (otherId, other) = user("gate-other")
        val pub = start(PublisherActivity::class.java, "id" to otherId.toString())
        val follow = pub.v<View>(R.id.follow_btn)
        // The follow button becomes visible once the profile has loaded; until then there is
        // nothing to tap.
        waitFor { follow.visibility == View.VISIBLE }
        for (id in listOf(R.id.follow_btn, R.id.shield_btn)) {
            pub.v<View>(id).performClick()
            val login = popup(R.id.loginWX)
            // popup() asserts that the login popup is showing. Cancelling it lets the next button
            // be tried.
            login.v<View>(R.id.cancelView).performClick()
        }
        val chat = chat(otherId, "gate-other")
        chat.v<View>(R.id.input).performClick()
        // tapPopup fails if no send popup opened. popup(R.id.loginWX) then asserts that the send
        // asked for a login.
        tapPopup(R.id.send)
        popup(R.id.loginWX)
        assertEquals(0, records("/api/auth/notices?noticeType=FOLLOW,MESSAGE", other).size)
    }

    // ------------------------------------------------------------------ J: another user's page

    private fun publisher(id: Long): PublisherActivity = start(PublisherActivity::class.java, "id" to id.toString()).also {
        // Returns only once the profile has loaded, as shown by the follow button becoming
        // visible.
        waitFor { it.v<View>(R.id.follow_btn).visibility == View.VISIBLE }
    }

    /**
     * The poster's profile fields are set on the backend. A birthday of 1990-03-21 must show the
     * matching star sign. 25 posts come as a page of 20 and then 5, newest first, with no repeats.
     */
    @Test
    fun j1_anotherUsersPageShowsTheProfileStarSign_andTheirPostsPagedWithoutRepeats() {
        val (pid, p) = user("j1-poster")
        patch("/api/auth/user", p, """{"sign":"hello there","gender":"F","birthday":"1990-03-21","region":"上海","industry":"设计"}""")
        val ids = (0 until 25).map { post(p, "j1 post $it") }
        login("j1-viewer")
        val pub = publisher(pid)
        assertEquals("j1-poster", pub.v<TextView>(R.id.user_name).text.toString())
        assertEquals("hello there", pub.v<TextView>(R.id.introduction).text.toString())
        assertEquals("白羊座", pub.v<TextView>(R.id.constellation).text.toString())
        assertEquals("上海", pub.v<TextView>(R.id.region).text.toString())
        assertEquals("设计", pub.v<TextView>(R.id.industry).text.toString())
        // Only the visibility of the gender block is checked, not its content.
        assertEquals(View.VISIBLE, pub.v<View>(R.id.sex_layout).visibility)
        val list = pub.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 20 }
        pullUp(pub.v(R.id.refreshLayout))
        // Waits for the requests under tag 21 to finish after the pull.
        settled(21)
        val shown = data(list).map { (it as PublicContents).id.toString() }
        // Posts were created in the order 0 to 24, so the list must show them reversed, with the
        // newest first.
        assertEquals(ids.reversed(), shown)
        // The list is scrolled back to the top so that rows(list)[0] is the newest post.
        list.scrollToPosition(0)
        val detail = opens(pub, rows(list)[0])
        assertEquals(DetailsInsideActivity::class.java.name, detail.component!!.className)
        assertEquals(ids.last(), detail.getStringExtra("id"))
    }

    /**
     * Following the poster raises the fans count to 1. Unfollowing, through the confirm popup,
     * brings it back to 0. My following list on the backend must match both times.
     */
    @Test
    fun j2_followAndUnfollowThem() {
        val (pid, _) = user("j2-poster")
        val (_, me) = user("j2-viewer")
        login("j2-viewer")
        val pub = publisher(pid)
        val btn = pub.v<TextView>(R.id.follow_btn)
        assertEquals("关注", btn.text.toString())
        btn.performClick()
        waitFor { btn.text.toString() == "已关注" }
        waitFor { pub.v<TextView>(R.id.fans).text.toString() == "1" }
        assertEquals(listOf(pid), followings(me))
        btn.performClick()
        tapPopup(R.id.noFollow)
        waitFor { btn.text.toString() == "关注" }
        waitFor { pub.v<TextView>(R.id.fans).text.toString() == "0" }
        assertEquals(emptyList<Long>(), followings(me))
    }

    /**
     * Blocking and unblocking each go through a confirm dialog whose message differs by state. The
     * backend's block list must hold the poster after blocking, and be empty after unblocking.
     */
    @Test
    fun j3_blockAndUnblockThem() {
        val (pid, _) = user("j3-poster")
        val (_, me) = user("j3-viewer")
        login("j3-viewer")
        val pub = publisher(pid)
        val btn = pub.v<TextView>(R.id.shield_btn)
        fun blocked() = records("/api/auth/user/block-list", me).map { it.getLong("blockedUserId") }
        assertEquals("屏蔽", btn.text.toString())
        btn.performClick()
        var dialog = popup(R.id.determine)
        assertEquals("屏蔽后将不再看到对方的内容，确定屏蔽吗？", text(dialog, R.id.shield))
        dialog.v<View>(R.id.determine).performClick()
        waitFor { btn.text.toString() == "已屏蔽" }
        assertEquals(listOf(pid), blocked())
        btn.performClick()
        dialog = popup(R.id.determine)
        assertEquals("确定取消屏蔽吗？", text(dialog, R.id.shield))
        dialog.v<View>(R.id.determine).performClick()
        waitFor { btn.text.toString() == "屏蔽" }
        assertEquals(emptyList<Long>(), blocked())
    }

    /**
     * The message button on the user's page opens the chat with that user's id and nickname.
     */
    @Test
    fun j4_messageThem() {
        val (pid, _) = user("j4-poster")
        login("j4-viewer")
        val pub = publisher(pid)
        val chat = opens(pub, pub.v(R.id.send_msg))
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(pid.toString(), chat.getStringExtra("id"))
        assertEquals("j4-poster", chat.getStringExtra("nickName"))
    }

    /**
     * 45 posts give pages of 20, 20 and 5. After the first pull shows 40, commenting on a post
     * from its detail screen makes the page reload the posts it shows. The next pull must then add
     * only the last 5, so the 45 ids appear newest first with no repeats.
     */
    @Test
    fun j1_aCommentReloadsThePostsShownAndTheNextPageAddsNoRepeats() {
        val (pid, p) = user("j1r-poster")
        val ids = (0 until 45).map { post(p, "j1r post $it") }
        login("j1r-viewer")
        val pub = publisher(pid)
        val list = pub.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 20 }
        pullUp(pub.v(R.id.refreshLayout))
        settled(21)
        // Tapping the comment area of the first row opens the detail screen, and that intent is
        // then started as a real activity.
        val opened = opens(pub, rows(list)[0].v(R.id.comment_ll))
        val detail = Robolectric.buildActivity(DetailsInsideActivity::class.java, opened).setup().also { screens.add(it) }.get()
        // The detail screen opens its comment input as a popup, so the test waits for it to show
        // before typing.
        waitFor { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.input) != null } }
        popup(R.id.input).v<EditText>(R.id.input).apply { setText("reload") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The comment has been saved once it is in the detail screen's own list.
        waitFor { detail.mAdapter!!.data.size == 1 }
        // Waits for the requests under tag 21 to finish, which covers the reload the comment
        // caused.
        settled(21)
        pullUp(pub.v(R.id.refreshLayout))
        settled(21)
        assertEquals(ids.reversed(), data(list).map { (it as PublicContents).id.toString() })
    }

    /**
     * Liking a post sets its count to 1 at once. Binding the row again must still show 1, which
     * means the like was written into the item and not only into the view.
     */
    @Test
    fun j1_aLikedPostKeepsItsCountWhenItsRowIsBoundAgain() {
        val (pid, p) = user("j1l-poster")
        post(p, "j1l post")
        login("j1l-viewer")
        val pub = publisher(pid)
        val list = pub.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 1 }
        rows(list)[0].v<View>(R.id.ll_like).performClick()
        waitFor { text(rows(list)[0], R.id.like_tv) == "1" }
        // notifyItemChanged rebinds the row from the adapter's data.
        list.adapter!!.notifyItemChanged(0) // bound again, as after scrolling away and back
        assertEquals("1", text(rows(list)[0], R.id.like_tv))
    }

    // ------------------------------------------------------------------ F: search

    private fun chips(layout: ViewGroup) = (0 until layout.childCount).map { (layout.getChildAt(it) as TextView).text.toString() }
    /**
     * Fails with NoSuchElementException when no chip has this text.
     */
    private fun chip(layout: ViewGroup, word: String) = (0 until layout.childCount).map { layout.getChildAt(it) }.first { (it as TextView).text == word }
    /** Lets a frame pass, so a panel just shown is laid out (the result pager builds its pages then). */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Lets a frame pass first, because the result pager builds its pages only on layout. Exactly
     * one fragment of type F must exist by then.
     */
    private inline fun <reified F> page(s: SearchActivity): View = frame().let { s.supportFragmentManager }.fragments.filterIsInstance<F>().single().let { (it as androidx.fragment.app.Fragment).view!! }
    /**
     * Taps tab i in the result pager's tab strip, whose tabs are rows of its list.
     */
    private fun tab(s: SearchActivity, i: Int) = rows(s.v<View>(R.id.tab_view).v(R.id.view_recycler))[i].performClick()
    /**
     * Exactly one of the three panels (history, suggestions, results) may be visible; single()
     * fails if none or more than one is.
     */
    private fun shownPanel(s: SearchActivity) = listOf(R.id.history_layout, R.id.associational_layout, R.id.result_layout).single { s.v<View>(it).visibility == View.VISIBLE }

    /**
     * The search start shows 6 hot circles and hot words, with history hidden while it is empty. A
     * blank search stores nothing. Each word searched, tapped or reused moves to the front of the
     * history. Deleting the history hides it and removes the stored key.
     */
    @Test
    fun f1_searchStartShowsHotKeywordsAndCircles_andKeepsAndClearsMyHistory() {
        val s = start(SearchActivity::class.java)
        val root = s.window.decorView
        val hotCircles = s.v<ViewGroup>(R.id.hot_circle)
        waitFor { hotCircles.childCount > 0 }
        assertEquals(6, hotCircles.childCount)
        assertTrue(chips(s.v(R.id.hot_search)).containsAll(listOf("美食", "周末", "猫咪")))
        assertEquals(View.GONE, s.v<View>(R.id.search_history).visibility)
        // A blank search must neither open the results nor create the history entry in FileConfig.
        search(root, "   ", R.id.edit_search) // blank: no search, nothing kept
        assertTrue(shownPanel(s) != R.id.result_layout)
        assertFalse(FileConfig.get().contains("SearchHistory"))
        // Emptying the box shows the history panel again.
        s.v<EditText>(R.id.edit_search).setText("")
        assertEquals(R.id.history_layout, shownPanel(s))

        chip(s.v(R.id.hot_search), "美食").performClick()
        assertEquals(R.id.result_layout, shownPanel(s))
        // Going back from the results returns to the history panel.
        s.onBackPressed()
        assertEquals(R.id.history_layout, shownPanel(s))
        val history = s.v<ViewGroup>(R.id.history)
        assertEquals(listOf("美食"), chips(history))
        search(root, "f1word", R.id.edit_search)
        assertEquals(R.id.result_layout, shownPanel(s))
        s.onBackPressed()
        assertEquals(listOf("f1word", "美食"), chips(history))
        // Searching "美食" again does not duplicate it; it goes from second place to first.
        chip(history, "美食").performClick() // a repeat moves to the front
        s.onBackPressed()
        assertEquals(listOf("美食", "f1word"), chips(history))
        val circle = chips(hotCircles)[0]
        // Tapping a hot circle also records its name in the history, in front of the words.
        chip(hotCircles, circle).performClick()
        s.onBackPressed()
        assertEquals(listOf(circle, "美食", "f1word"), chips(history))

        s.v<View>(R.id.historySearchDelete).performClick()
        assertEquals(View.GONE, s.v<View>(R.id.search_history).visibility)
        assertFalse(FileConfig.get().contains("SearchHistory"))
        // The circle entry on the search start opens the circle list screen.
        assertEquals(CircleActivity::class.java.name, opens(s, s.v(R.id.circle_layout)).component!!.className)
    }

    /**
     * Typing a word shows suggested circles. Tapping one puts its name in the box and searches
     * circles. The test then checks a race: when search is pressed before the suggestions for the
     * retyped word arrive, those suggestions must not take over the results.
     */
    @Test
    fun f2_typingSuggestsCircles_andTappingOneSearchesIt() {
        val s = start(SearchActivity::class.java)
        val edit = s.v<EditText>(R.id.edit_search)
        edit.setText("美食")
        val suggestions = s.v<RecyclerView>(R.id.associational_view)
        // The suggestions arrive asynchronously, so the test waits for them before reading the
        // panel.
        waitFor { data(suggestions).isNotEmpty() }
        assertEquals(R.id.associational_layout, shownPanel(s))
        val shown = rows(suggestions)
        assertEquals(listOf("美食探店"), shown.map { text(it, R.id.name) })
        shown[0].performClick()
        assertEquals("美食探店", edit.text.toString())
        val circles = page<SearchCircleFragment>(s).v<RecyclerView>(R.id.recycler_view)
        waitFor { data(circles).size == 1 }
        // Waits for the request under tag 32 to finish before reading the panel.
        settled(32)
        assertEquals(R.id.result_layout, shownPanel(s))
        // Search pressed before the typed word's suggestions arrive: the results stay.
        edit.setText("美食")
        // Search is pressed before settled(32), so the suggestion request for "美食" is still
        // pending when the results come up.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settled(32)
        assertEquals(R.id.result_layout, shownPanel(s))
        edit.setText("")
        assertEquals(R.id.history_layout, shownPanel(s))
    }

    /**
     * 21 picture and 21 video posts each give a page of 20 plus 1, newest first. The first picture
     * shows square, can be liked from the results and opens the post. Video covers must fit within
     * half the list's width.
     */
    @Test
    fun f3_picturesAndVideosArePaged_likeInTheResults_tapOpensThePost() {
        val (_, author) = user("f3-author")
        val pics = (0 until 21).map { post(author, "f3zebra pic $it") }
        val vids = (0 until 21).map { post(author, "f3zebra vid $it", "VID") }
        val (_, me) = user("f3-me")
        login("f3-me")
        val s = start(SearchActivity::class.java)
        search(s.window.decorView, "f3zebra", R.id.edit_search)
        val picPage = page<SearchPictureFragment>(s)
        val picList = picPage.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(picList).size == 20 }
        pullUp(picPage.v(R.id.refreshLayout))
        waitFor { data(picList).size == 21 }
        assertEquals(pics.reversed(), data(picList).map { (it as PublicContents).id.toString() })
        picList.scrollToPosition(0)
        val first = rows(picList)[0]
        val image = first.v<ImageView>(R.id.image)
        // The drawable loads asynchronously; the size is checked only after it has been set.
        waitFor { image.drawable != null }
        assertTrue(image.height > 0)
        assertEquals(image.width, image.height) // the picture's ratio is 1
        first.v<View>(R.id.like_lay).performClick()
        waitFor { text(first, R.id.like_tv) == "1" }
        // The like must reach the server: as me, the post reports isLike "YES".
        assertEquals("YES", (backend("GET", "/public/contents/${pics.last()}", me) as JSONObject).getString("isLike"))
        assertEquals(pics.last(), opens(s, first).getStringExtra("id"))

        tab(s, 1)
        val vidPage = page<SearchVideoFragment>(s)
        val vidList = vidPage.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(vidList).size == 20 }
        pullUp(vidPage.v(R.id.refreshLayout))
        waitFor { data(vidList).size == 21 }
        assertEquals(vids.reversed(), data(vidList).map { (it as PublicContents).id.toString() })
        vidList.scrollToPosition(0)
        // Half the list's width is the bound a video cover must stay within.
        assertTrue(rows(vidList)[0].v<View>(R.id.image).height in 1..vidList.width / 2) // the cover fits its cell
        val video = opens(s, rows(vidList)[0])
        assertEquals(DetailsInsideActivity::class.java.name, video.component!!.className)
        assertEquals(vids.last(), video.getStringExtra("id"))
    }

    /**
     * The 21 users come back in the order they were created, as a page of 20 plus 1. Following one
     * changes the button and my following list. A circle search finds one circle, and loading more
     * adds nothing. Joining and quitting, through the popup, is reflected in the circle's joined
     * flag, and tapping the row opens the circle by its id.
     */
    @Test
    fun f3_usersAndCirclesArePaged_followJoinAndQuitInTheResults_tapOpensThem() {
        val users = (0 until 21).map { user("f3-yak-%02d".format(it)).first.toString() }
        val (_, me) = user("f3-me2")
        login("f3-me2")
        val s = start(SearchActivity::class.java)
        val root = s.window.decorView
        search(root, "f3-yak", R.id.edit_search)
        tab(s, 2)
        val userPage = page<SearchUserFragment>(s)
        val userList = userPage.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(userList).size == 20 }
        pullUp(userPage.v(R.id.refreshLayout))
        waitFor { data(userList).size == 21 }
        // The user list is compared with creation order, not reversed as the posts are.
        assertEquals(users, data(userList).map { (it as PublicCircleUsersResponse.PublicCircleUsers).id })
        userList.scrollToPosition(0)
        val row = rows(userList)[0]
        val follow = row.v<TextView>(R.id.concern_btn)
        assertEquals("关注", follow.text.toString())
        follow.performClick()
        waitFor { follow.text.toString() == "已关注" }
        assertEquals(listOf(users[0].toLong()), followings(me))
        val opened = opens(s, row)
        assertEquals(PublisherActivity::class.java.name, opened.component!!.className)
        assertEquals(users[0], opened.getStringExtra("id"))

        // Going back leaves the results so that a new search can be typed.
        s.onBackPressed()
        search(root, "萌宠", R.id.edit_search)
        tab(s, 3)
        val circlePage = page<SearchCircleFragment>(s)
        val circleList = circlePage.v<RecyclerView>(R.id.recycler_view)
        waitFor { data(circleList).map { (it as AuthUserCirclesResponse).name } == listOf("萌宠日常") }
        pullUp(circlePage.v(R.id.refreshLayout))
        // Waits for the request under tag 32 to finish after the pull.
        settled(32)
        assertEquals(1, data(circleList).size)
        val circleRow = rows(circleList)[0]
        val add = circleRow.v<TextView>(R.id.add)
        // Reads the joined flag of the circle with id 3 as seen by me.
        fun joined() = (backend("GET", "/public/circles/3", me) as JSONObject).getString("joined")
        assertEquals("加入", add.text.toString())
        add.performClick()
        waitFor { add.text.toString() == "已加入" }
        assertEquals("YES", joined())
        add.performClick() // joined: asks to quit
        tapPopup(R.id.quitCircle)
        waitFor { add.text.toString() == "加入" }
        assertEquals("NO", joined())
        val circle = opens(s, circleRow)
        assertEquals(CircleDetailsActivity::class.java.name, circle.component!!.className)
        assertEquals("3", circle.getStringExtra("id"))
    }

    /**
     * Follows the first user, then makes the list only 300 pixels tall and scrolls to row 19 and
     * back. Row 0's view holder is then reused and bound again, and it must still show the
     * followed label. Tapping it again must then ask for the unfollow confirmation.
     */
    @Test
    fun followInUserResults_stillShowsFollowedWhenTheRowIsReused_andTheNextTapAsksToUnfollow() {
        (0 until 21).forEach { user("s22-u%02d".format(it)) }
        val (_, me) = user("s22-me")
        login("s22-me")
        val s = start(SearchActivity::class.java)
        search(s.window.decorView, "s22-u", R.id.edit_search)
        tab(s, 2)
        val list = page<SearchUserFragment>(s).v<RecyclerView>(R.id.recycler_view)
        waitFor { data(list).size == 20 }
        rows(list)[0].v<View>(R.id.concern_btn).performClick()
        waitFor { followings(me).size == 1 }
        // At 300 pixels only a few rows fit, so scrolling to 19 takes row 0's holder out of view.
        // Coming back binds row 0 again from the data.
        fun scrollTo(i: Int) { list.scrollToPosition(i); list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)); list.layout(0, 0, 720, 300) }
        scrollTo(19)
        scrollTo(0)
        // The button is read from the holder that is bound at position 0 now, not from a view
        // found before the scroll.
        val btn = list.findViewHolderForAdapterPosition(0)!!.itemView.v<TextView>(R.id.concern_btn)
        assertEquals("已关注", btn.text.toString())
        btn.performClick()
        tapPopup(R.id.noFollow)
        waitFor { btn.text.toString() == "关注" }
        assertEquals(0, followings(me).size)
    }
}
