/*
 * Robolectric tests of the circle screens, run against a live test backend. Each test logs in,
 * prepares data by calling the backend directly, opens activities through open() so teardown can
 * close them, then taps views and compares what the screens show with what the backend reports.
 * Replies reach the app from other threads and run only when the main looper is idled, so tests
 * poll with waitFor, or order a reply against a tap with afterServerDid and backendHeld. Rows are
 * read through row(), which forces a tall layout so every position has a bound view.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.rensafen.simplelife.backend.BackendServer
import com.rensafen.simplelife.circle.AllCircleFragment
import com.rensafen.simplelife.circle.CircleActivity
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.circle.CircleDetailsAllFragment
import com.rensafen.simplelife.circle.CircleDetailsHotFragment
import com.rensafen.simplelife.circle.CircleDetailsNumberFragment
import com.rensafen.simplelife.circle.MyJoinedCircleFragment
import com.rensafen.simplelife.circle.adapter.CircleDetailsAllAdapter
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.login.LoginDialog
import com.rensafen.simplelife.login.ShareDialog
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.mine.widget.DeletePopup
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.widget.tabView.TabView
import com.yanzhenjie.recyclerview.SwipeMenuView
import com.zwlee.network.Kalle
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Circles: browse, join and quit, a circle's page, its posts and members, publish, share and search from it. */
@RunWith(RobolectricTestRunner::class)
class CircleTest {

    /**
     * Holds every controller open() created, in opening order, so teardown can close them newest
     * first.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /**
     * Screens are paused, stopped and destroyed newest first. runCatching keeps one failing step
     * from skipping the remaining screens or the logout.
     */
    @After
    fun closeScreens() {
        // EventBus is one for the whole run: destroyed screens unregister their subscribers.
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and fragments
     * exist when this returns.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened.add(it) }.get()

    /**
     * The id goes in as a String extra, the same form the launch intents checked below carry.
     */
    private fun details(id: Long): CircleDetailsActivity = open(CircleDetailsActivity::class.java,
        Intent(org.robolectric.RuntimeEnvironment.getApplication(), CircleDetailsActivity::class.java).putExtra("id", id.toString()))

    private fun token(): String = FileConfig.get().getString(Constants.TOKEN_DATA, "")

    /** Logs in as another user: login() waits for "logged in", so the first user goes first. */
    private inline fun <reified F : Fragment> AppCompatActivity.frag(): F =
        supportFragmentManager.fragments.filterIsInstance<F>().first()

    /**
     * Defaults to the common list id; the !! fails at once if the fragment's view holds no such
     * list.
     */
    private fun Fragment.list(id: Int = R.id.recycler_view): RecyclerView = requireView().findViewById(id)!!

    /**
     * Returns 0 before an adapter is attached, so waitFor conditions on counts stay false instead
     * of throwing.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    /** The swipe menu (its two items) inside a row. */
    private fun menuOf(v: View): SwipeMenuView? = if (v is SwipeMenuView && v.childCount == 2) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { menuOf(g.getChildAt(it)) } }

    /** Lays the whole list out (tall, so that no row is recycled while a request runs) and returns row [i]. */
    private fun RecyclerView.row(i: Int): View {
        // Before the first layout the width is 0, so 480 px is used.
        val w = if (width > 0) width else 480
        // The height is at least 20000 px. With rows 200 px tall that fits 100 rows, so every row
        // of these lists gets a bound holder.
        val h = maxOf(height, 20000)
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(left, top, left + w, top + h)
        // The !! throws if position i has no holder, for example when i is past the item count.
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Lays the list out once per index until a row shows the text under id, then returns that row.
     * first throws NoSuchElementException when no row matches.
     */
    private fun RecyclerView.rowWith(id: Int, text: String): View =
        row((0 until count()).first { row(it).text(id) == text })

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * TabView's tabs are rows of its inner view_recycler, so clicking row i selects tab i.
     */
    private fun clickTab(tabs: TabView, i: Int) = tabs.findViewById<RecyclerView>(R.id.view_recycler)!!.row(i).performClick()

    /** The popup shown last (XPopup shows as a dialog holding the popup view). */
    private inline fun <reified T : View> popup(): T {
        // Only the most recent dialog is examined, and it must still be showing, so calling this
        // after the last popup was dismissed fails.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The cast throws ClassCastException when the latest popup is of another type.
        return dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as T
    }

    /** Drags the list up at its end (load more) or down at its top (refresh). */
    private fun pull(layout: SmartRefreshLayout, up: Boolean) {
        // All events share one down time, as the events of a single gesture do.
        val t = SystemClock.uptimeMillis()
        val y0 = 300f
        // Going up, the finger goes down at 300, moves to 250 and then -100, and lifts at -100.
        // Going down, it moves to 350 and then 700.
        val dy = if (up) -400f else 400f
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0)
        layout.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, y0))
        // A short first move comes before the full one, so the drag arrives in steps.
        layout.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, y0 + dy / 8))
        layout.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, y0 + dy))
        layout.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, y0 + dy))
    }

    /** Waits until [done] holds on the backend, and a little more: its answer to the app is then queued on the main looper. */
    private fun afterServerDid(done: () -> Boolean) {
        // Polls every 10 ms for at most 5 s. On timeout it returns without failing, leaving the
        // assertions that follow to catch it.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(200)
    }

    /** Runs [block] while the backend stand-in answers nothing (each answer is made holding its store). */
    private fun backendHeld(block: () -> Unit) {
        // store is a private field of BackendServer, read by reflection. Holding its monitor
        // blocks every backend answer until block returns, so UI actions inside block send their
        // requests before any reply can come back.
        val store = BackendServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(TestBackend.server)
        synchronized(store) { block() }
    }

    /**
     * About 300 ms of sleeping and idling the main looper. It is used where the expected result is
     * that nothing changes, which waitFor has no condition for.
     */
    private fun settle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * One page of up to 99 covers every circle these tests join. Ids come back in server order, so
     * callers compare sets.
     */
    private fun joined(tok: String): List<Long> = (backend("GET", "/api/auth/user/circles?pageSize=99&pageNo=1", tok) as JSONObject)
        .getJSONArray("records").map { (it as JSONObject).getLong("id") }

    private fun publishPost(tok: String, circle: Long, text: String, pics: Int = 1): Long {
        // The circle's logo doubles as the picture; a circle without logoUrl gets the fixed local
        // URL instead.
        val img = (backend("GET", "/public/circles/$circle") as JSONObject).getString("logoUrl") ?: "http://127.0.0.1:1/none.png"
        // Produces pics entries with the same URL, comma-separated; pics = 2 gives two objects in
        // attachments.
        val atts = (1..pics).joinToString(",") { """{"attachmentUrl":"$img","ratio":"1"}""" }
        // text is placed into the JSON as written, so callers pass text without quotes or
        // backslashes. The backend answers with the new id as a String.
        return (backend("POST", "/api/auth/contents", tok, """{"type":"PIC","content":"$text","attachments":[$atts],"circleId":$circle,
            "latitude":39.9,"longitude":116.4,"locationDesc":"北京市"}""") as String).toLong()
    }

    /**
     * Returns null when the post does not exist, which the delete check relies on; a null tok asks
     * without a token.
     */
    private fun post(tok: String?, id: Long) = backend("GET", "/public/contents/$id", tok) as JSONObject?

    @Test
    fun b1_browseMyCirclesAndAllCirclesByCategoryHotFirst() {
        login("b1-browser")
        // Circle 3 is joined on the backend before the screen opens, so my circles starts with
        // exactly this one.
        backend("POST", "/api/auth/user/circles/3", token())
        // The backend's HOT listing gives the order the all-circles list must show.
        val hot = (backend("GET", "/public/circles?scope=HOT&pageSize=9999&pageNo=1", token()) as JSONObject)
            .getJSONArray("records").map { (it as JSONObject).getString("name") }
        val screen = open(CircleActivity::class.java)
        val mine = screen.frag<MyJoinedCircleFragment>().list(R.id.swipe_recycler)
        val all = screen.frag<AllCircleFragment>()
        // Both fragments load on their own; the wait covers my circles, the hot list and the
        // seven-entry category menu.
        waitFor { mine.count() == 1 && all.list().count() == hot.size && all.list(R.id.menu_recycler).count() == 7 }
        assertEquals("萌宠日常", mine.row(0).text(R.id.name))
        assertEquals(hot, all.mAdapter!!.data.map { it.name })
        assertEquals(hot[0], all.list().row(0).text(R.id.item_top_name))
        val menu = all.list(R.id.menu_recycler)
        assertEquals("热门圈子", menu.row(0).text(R.id.menu_name))
        assertEquals("美食", menu.row(2).text(R.id.menu_name))

        // The second tab pages the container ViewPager to item 1.
        clickTab(screen.findViewById(R.id.tab_view)!!, 1)
        assertEquals(1, screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container)!!.currentItem)
        // Menu row 2 filters the list to one category, showing a single circle; row 0 then
        // restores the full hot list.
        menu.row(2).performClick()
        waitFor { all.list().count() == 1 }
        assertEquals("美食探店", all.list().row(0).text(R.id.item_top_name))
        menu.row(0).performClick()
        waitFor { all.list().count() == hot.size }

        all.list().row(0).performClick()
        // nextStartedActivity removes the intent it returns, so each later call gets the next
        // launch.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(CircleDetailsActivity::class.java.name, started.component!!.className)
        assertEquals(all.mAdapter!!.data[0].id.toString(), started.getStringExtra("id"))
        // Climbs from the name view to the nearest ancestor with a click listener, since the row's
        // listener is not on the text itself.
        mine.row(0).findViewById<View>(R.id.name)!!.let { var v = it; while (!v.hasOnClickListeners()) v = v.parent as View; v }.performClick()
        assertEquals("3", shadowOf(screen).nextStartedActivity.getStringExtra("id"))
        screen.click(R.id.search_layout)
        assertEquals(SearchActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedOut_circleScreensAskToLogInAndCardsStillOpen() {
        // Data is set up while logged in: one user posts in circle 9 and another joins it. The
        // logout then leaves every screen below logged out.
        login("lo-author")
        val postId = publishPost(token(), 9, "logged-out card")
        login("lo-member")
        backend("POST", "/api/auth/user/circles/9", token())
        LoginManager.getInstance().logout()

        val screen = open(CircleActivity::class.java)
        val mineView = screen.frag<MyJoinedCircleFragment>().requireView()
        val all = screen.frag<AllCircleFragment>().list()
        // isShown needs the button and all its ancestors visible, so this waits for the logged-out
        // state to render.
        waitFor { mineView.findViewById<View>(R.id.loginStateErrorBtn)!!.isShown && all.count() > 0 }
        mineView.click(R.id.loginStateErrorBtn)
        // Each action that needs a user opens LoginDialog. Cancelling dismisses it, so the next
        // popup() sees the next dialog.
        popup<LoginDialog>().click(R.id.cancelView)
        all.row(0).click(R.id.add)
        popup<LoginDialog>().click(R.id.cancelView)
        // The label is unchanged because cancelling the login never sent a join.
        assertEquals("加入", all.row(0).text(R.id.add))

        val page = details(9)
        waitFor { page.findViewById<TextView>(R.id.circle_name)!!.text.isNotEmpty() }
        assertEquals("加入", page.findViewById<TextView>(R.id.add)!!.text.toString())
        page.click(R.id.add)
        popup<LoginDialog>().click(R.id.cancelView)

        val allPosts = page.frag<CircleDetailsAllFragment>().list()
        waitFor { allPosts.count() > 0 }
        val card = allPosts.rowWith(R.id.content, "logged-out card")
        card.click(R.id.more)
        val more = popup<MoreDialog>()
        // Delete is hidden on this card even with no user.
        assertEquals(View.GONE, more.findViewById<View>(R.id.delete)!!.visibility)
        more.click(R.id.collection)
        popup<LoginDialog>().click(R.id.cancelView)
        card.click(R.id.like)
        popup<LoginDialog>().click(R.id.cancelView)
        // The server still reports no like, so the tap never reached it.
        assertEquals("NO", post(null, postId)!!.getString("isLike"))

        val members = page.frag<CircleDetailsNumberFragment>().list()
        waitFor { members.count() > 0 }
        members.row(0).click(R.id.concern_btn)
        popup<LoginDialog>().click(R.id.cancelView)
    }

    @Test
    fun b2_joinAndQuitFromTheListsAndTheSwipeMenu() {
        login("b2-joiner")
        val tok = token()
        // Circles 4 and 5 are joined up front, so my circles starts with two rows.
        backend("POST", "/api/auth/user/circles/4", tok)
        backend("POST", "/api/auth/user/circles/5", tok)
        val screen = open(CircleActivity::class.java)
        val mine = screen.frag<MyJoinedCircleFragment>()
        val all = screen.frag<AllCircleFragment>().list()
        waitFor { mine.list(R.id.swipe_recycler).count() == 2 && all.count() >= 7 }

        // join from the all-circles list
        all.rowWith(R.id.item_top_name, "随手拍").click(R.id.add)
        // Waits for both effects of the join: the row's label and a third row in my circles.
        waitFor { all.rowWith(R.id.item_top_name, "随手拍").text(R.id.add) == "已加入" && mine.list(R.id.swipe_recycler).count() == 3 }
        assertEquals("加入圈子成功", ShadowToast.getTextOfLatestToast())
        assertTrue(6L in joined(tok))
        all.adapter!!.notifyDataSetChanged() // rows bound again, as after scrolling away and back
        // After rebinding, the label still shows the joined state, so that state lives in the
        // adapter's data rather than only in the old view.
        assertEquals("已加入", all.rowWith(R.id.item_top_name, "随手拍").text(R.id.add))

        // quit 跑步打卡 and, while its list refresh is due, join 美食探店: the refresh must not cancel the join
        all.rowWith(R.id.item_top_name, "跑步打卡").click(R.id.add)
        popup<QuitCircleDialog>().click(R.id.quitCircle)
        // Once circle 4 is gone on the backend, the quit's reply and the list refresh it triggers
        // are due on the main looper.
        afterServerDid { 4L !in joined(tok) }
        // Holding the backend makes the join request wait. Idling then handles the queued quit
        // reply and starts the refresh while the join is still unanswered.
        backendHeld {
            all.rowWith(R.id.item_top_name, "美食探店").click(R.id.add)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor { all.rowWith(R.id.item_top_name, "美食探店").text(R.id.add) == "已加入" && all.rowWith(R.id.item_top_name, "跑步打卡").text(R.id.add) == "加入" }
        waitFor { mine.list(R.id.swipe_recycler).count() == 3 }
        // Circle 4 was quit, 6 was joined above, 5 was kept, and 1 was joined through 美食探店.
        assertEquals(setOf(1L, 5L, 6L), joined(tok).toSet())

        // quit 数码玩家 through the swipe menu of my circles: the row goes, the all-circles list follows
        val swipe = mine.list(R.id.swipe_recycler)
        val i = (0 until swipe.count()).first { swipe.row(it).text(R.id.name) == "数码玩家" }
        // Child 1 of the swipe menu is quit; child 0 is publish, which b6 uses.
        menuOf(swipe.row(i))!!.getChildAt(1).performClick()
        popup<QuitCircleDialog>().click(R.id.quitCircle)
        waitFor { swipe.count() == 2 && all.rowWith(R.id.item_top_name, "数码玩家").text(R.id.add) == "加入" }
        assertEquals(setOf(1L, 6L), joined(tok).toSet())
    }

    @Test
    fun b2_b3_circlePageShowsTheCircleAndJoinsAndQuitsWithTheListsFollowing() {
        login("b3-viewer")
        val tok = token()
        // Opened first so its lists are alive to follow the join made on the circle page.
        val circles = open(CircleActivity::class.java)
        val all = circles.frag<AllCircleFragment>().list()
        val mine = circles.frag<MyJoinedCircleFragment>().list(R.id.swipe_recycler)
        waitFor { all.count() >= 7 }

        val page = details(4)
        val circle = backend("GET", "/public/circles/4") as JSONObject
        waitFor { page.findViewById<TextView>(R.id.circle_name)!!.text.isNotEmpty() }
        assertEquals("跑步打卡", page.findViewById<TextView>(R.id.circle_title)!!.text.toString())
        assertEquals("跑步打卡", page.findViewById<TextView>(R.id.circle_name)!!.text.toString())
        assertEquals(circle.getString("intro"), page.findViewById<TextView>(R.id.circle_description)!!.text.toString())
        assertEquals("加入", page.findViewById<TextView>(R.id.add)!!.text.toString())
        val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(R.id.container)!!
        // The three pages are hot posts, all posts and members.
        assertEquals(3, pager.adapter!!.count)
        clickTab(page.findViewById(R.id.tab_view)!!, 2)
        assertEquals(2, pager.currentItem)
        clickTab(page.findViewById(R.id.tab_view)!!, 0)

        // join while a pull-to-refresh of the hot posts is under way: the all-circles reload the join
        // causes must not cancel the refresh
        val hot = page.frag<CircleDetailsHotFragment>()
        // Another user first publishes a new post in circle 4, so the refresh has something new to
        // show; the second login switches back.
        login("b3-author").let { publishPost(token(), 4, "fresh in running") }
        login("b3-viewer")
        page.click(R.id.add)
        afterServerDid { 4L in joined(tok) }
        // With the backend held, the pull sends its refresh request while the join's reply and the
        // all-circles reload it causes are handled at idle.
        backendHeld {
            pull(hot.requireView().findViewById(R.id.refreshLayout)!!, up = false)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor { page.findViewById<TextView>(R.id.add)!!.text.toString() == "已加入" }
        // The refresh was not cancelled, because the new post appears in the hot list.
        waitFor { (0 until hot.list().count()).any { hot.list().row(it).text(R.id.content) == "fresh in running" } }
        assertEquals("加入圈子成功", ShadowToast.getTextOfLatestToast())
        waitFor { all.rowWith(R.id.item_top_name, "跑步打卡").text(R.id.add) == "已加入" && mine.count() == 1 }

        page.click(R.id.add)
        popup<QuitCircleDialog>().click(R.id.quitCircle)
        waitFor { page.findViewById<TextView>(R.id.add)!!.text.toString() == "加入" }
        assertFalse(4L in joined(tok))
        waitFor { all.rowWith(R.id.item_top_name, "跑步打卡").text(R.id.add) == "加入" }
        // After quitting the only joined circle, my circles shows its empty view.
        waitFor { circles.frag<MyJoinedCircleFragment>().requireView().findViewById<View>(R.id.noData)!!.isShown }
    }

    @Test
    fun b4_hotAndAllPostsArePagedAndStopAtTheLastPage() {
        login("b4-author")
        val tok = token()
        val total0 = (backend("GET", "/public/circles/2/contents?scope=all&pageNo=1&pageSize=20") as JSONObject).getIntValue("total")
        // Tops circle 2 up to 25 posts: with total0 = 3, 22 are published, and at 25 or more none
        // are.
        for (n in total0 until 25) publishPost(tok, 2, "page post $n")
        val total = maxOf(total0, 25)
        val page = details(2)
        clickTab(page.findViewById(R.id.tab_view)!!, 1)
        val allF = page.frag<CircleDetailsAllFragment>()
        val list = allF.list()
        val refresh = allF.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!
        waitFor { list.count() == 20 }
        // Lays the list out down to row 19, its end, so the upward pull counts as load-more.
        list.row(19)
        pull(refresh, up = true)
        // The second page brings the rest, so 25 posts show as 20 + 5.
        waitFor { list.count() == total }

        // the last page was reached: another pull asks for nothing, even with more posts on the server
        for (n in 0 until 21) publishPost(tok, 2, "late post $n")
        list.row(total - 1)
        pull(refresh, up = true)
        // Nothing should change, so there is no condition to wait on; settle gives any request
        // time to be answered.
        settle()
        assertEquals(total, list.count())

        // a refresh starts again at page 1 and load-more works again
        list.row(0)
        pull(refresh, up = false)
        // The list is back at page 1, newest first, so the last post published leads.
        waitFor { list.count() == 20 && list.row(0).text(R.id.content) == "late post 20" }
        list.row(19)
        pull(refresh, up = true)
        // The next page is full this time, giving 40.
        waitFor { list.count() == 40 }

        val hotF = page.frag<CircleDetailsHotFragment>()
        waitFor { hotF.list().count() == 20 }
    }

    @Test
    fun b4_cardsLikeCommentPhotoMoreShareAndDeleteOwnPost() {
        login("b4c-author")
        // Two pictures, so the card's image_rv has a row 1 to tap.
        val a = publishPost(token(), 1, "card by author", pics = 2)
        backend("POST", "/api/auth/contents/$a/comments", token(), """{"content":"nice"}""")
        login("b4c-viewer")
        val tok = token()
        val own = publishPost(tok, 1, "card by viewer")
        val page = details(1)
        val hot = page.frag<CircleDetailsHotFragment>().list()
        val all = page.frag<CircleDetailsAllFragment>().list()
        waitFor { hot.count() >= 2 && all.count() >= 2 }
        fun byAuthor() = hot.rowWith(R.id.content, "card by author")
        val hotOrder = (0 until hot.count()).map { hot.row(it).text(R.id.content) }
        // The author's post must come before the viewer's in the hot tab.
        assertTrue(hotOrder.indexOf("card by author") in 0 until hotOrder.indexOf("card by viewer"))
        // The all tab is newest first, so the viewer's later post leads.
        assertEquals("card by viewer", all.row(0).text(R.id.content))
        assertEquals("0", all.rowWith(R.id.content, "card by author").text(R.id.like_count))

        // like: the count follows the server, and the other tab follows the like
        byAuthor().click(R.id.like)
        waitFor { byAuthor().text(R.id.like_count) == "1" }
        assertEquals("YES", post(tok, a)!!.getString("isLike"))
        // The all tab shows the like made in the hot tab.
        waitFor { all.rowWith(R.id.content, "card by author").text(R.id.like_count) == "1" }

        byAuthor().click(R.id.comment)
        val comment = shadowOf(page).nextStartedActivity
        assertEquals(DetailsInsideActivity::class.java.name, comment.component!!.className)
        assertEquals(a.toString(), comment.getStringExtra("id"))
        assertTrue(comment.getBooleanExtra("isComment", false))

        byAuthor().findViewById<RecyclerView>(R.id.image_rv)!!.row(1).performClick()
        val photo = shadowOf(page).nextStartedActivity
        assertEquals(PhotoInsideActivity::class.java.name, photo.component!!.className)
        // Tapping the second picture passes index 1.
        assertEquals(1, photo.getIntExtra("index", -1))

        byAuthor().click(R.id.more)
        val more = popup<MoreDialog>()
        assertEquals(View.GONE, more.findViewById<View>(R.id.delete)!!.visibility)
        more.click(R.id.collection)
        // The favourite is checked on the server rather than in the UI.
        waitFor { post(tok, a)!!.getString("isFavourite") == "YES" }

        byAuthor().click(R.id.share)
        assertTrue(popup<ShareDialog>().url!!.endsWith(a.toString()))

        // delete one's own post from the all tab
        all.row(0).click(R.id.more)
        val mine = popup<MoreDialog>()
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.delete)!!.visibility)
        val before = all.count()
        mine.click(R.id.delete)
        popup<DeletePopup>().click(R.id.determine)
        waitFor { all.count() == before - 1 }
        assertEquals("card by author", all.row(0).text(R.id.content))
        // Once deleted, the post is gone on the server too.
        assertNull(post(tok, own))
    }

    @Test
    fun b4_pagingGoesOnAfterAFailedLoadMoreAndAfterACommentReload() {
        login("b4p-author")
        val tok = token()
        val total0 = (backend("GET", "/public/circles/5/contents?scope=all&pageNo=1&pageSize=20") as JSONObject).getIntValue("total")
        // Tops circle 5 up to 45 posts: two full pages of 20 and a last page of 5.
        for (n in total0 until 45) publishPost(tok, 5, "paged post $n")
        val page = details(5)
        val frags = listOf(page.frag<CircleDetailsHotFragment>(), page.frag<CircleDetailsAllFragment>())
        // Lays out the last row, pulls up, then waits for at least n rows and for
        // Kalle.contain(36) to turn false.
        fun more(f: Fragment, n: Int) {
            f.list().row(f.list().count() - 1)
            pull(f.requireView().findViewById(R.id.refreshLayout)!!, up = true)
            waitFor { f.list().count() >= n && !Kalle.contain(36) }
        }
        waitFor { frags.all { it.list().count() == 20 } }

        // a load-more that fails ends, and the next pull asks for that page again
        backendDown { frags.forEach { more(it, 20) } }
        frags.forEach { more(it, 40) }

        // a comment reloads the 40 posts shown as one page; the next pull adds only the last 5
        frags[1].list().row(0).click(R.id.comment)
        // The detail screen is built from the intent the comment button launched.
        val detail = open(DetailsInsideActivity::class.java, shadowOf(page).nextStartedActivity)
        fun input() = ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { it.findViewById<EditText>(R.id.input) }
        waitFor { input() != null }
        // IME_ACTION_DONE on the input sends the comment with "reload" as its text.
        input()!!.apply { setText("reload") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { detail.mAdapter!!.data.size == 1 }
        waitFor { !Kalle.contain(36) }
        for (f in frags) {
            more(f, 45)
            // Counting distinct ids means a repeated page would leave fewer than 45, so the pull
            // must add exactly the 5 missing posts.
            assertEquals(45, (f.list().adapter as CircleDetailsAllAdapter).data.map { it.id }.distinct().size)
        }
    }

    @Test
    fun b5_membersFollowUnfollowAndOpenTheirPage() {
        // login returns the user, whose nickName and id identify the rows and profile below.
        val member = login("b5-member")
        // Both users join circle 6, so both appear among its members.
        backend("POST", "/api/auth/user/circles/6", token())
        val me = login("b5-viewer")
        val tok = token()
        backend("POST", "/api/auth/user/circles/6", tok)
        val page = details(6)
        clickTab(page.findViewById(R.id.tab_view)!!, 2)
        val list = page.frag<CircleDetailsNumberFragment>().list()
        waitFor { list.count() >= 2 }
        // The viewer's own row has no follow button.
        assertEquals(View.GONE, list.rowWith(R.id.title, me.nickName!!).findViewById<View>(R.id.concern_btn)!!.visibility)

        list.rowWith(R.id.title, member.nickName!!).click(R.id.concern_btn)
        waitFor { list.rowWith(R.id.title, member.nickName!!).text(R.id.concern_btn) == "已关注" }
        assertEquals("YES", (backend("GET", "/public/user/${member.id}", tok) as JSONObject).getString("follow"))
        list.rowWith(R.id.title, member.nickName!!).click(R.id.concern_btn)
        // Unfollowing asks for confirmation through FollowDialog first.
        popup<FollowDialog>().click(R.id.noFollow)
        waitFor { list.rowWith(R.id.title, member.nickName!!).text(R.id.concern_btn) == "关注" }
        assertEquals("NO", (backend("GET", "/public/user/${member.id}", tok) as JSONObject).getString("follow"))

        list.rowWith(R.id.title, member.nickName!!).performClick()
        val theirs = shadowOf(page).nextStartedActivity
        assertEquals(PublisherActivity::class.java.name, theirs.component!!.className)
        assertEquals(member.id.toString(), theirs.getStringExtra("id"))
        // Tapping one's own row opens MineActivity instead of PublisherActivity.
        list.rowWith(R.id.title, me.nickName!!).performClick()
        assertEquals(MineActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun b6_publishFromTheCirclePageAndTheSwipeMenuWithThatCircleChosen() {
        login("b6-publisher")
        backend("POST", "/api/auth/user/circles/3", token())
        val page = details(3)
        waitFor { page.findViewById<TextView>(R.id.circle_name)!!.text.isNotEmpty() }
        page.click(R.id.circle_publish)
        val publish = shadowOf(page).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, publish.component!!.className)
        // The circle goes along as a serializable AuthUserCirclesResponse, so the publish screen
        // opens with it chosen.
        assertEquals(3L, (publish.getSerializableExtra("ChooseCircles") as AuthUserCirclesResponse).id)
        val publishScreen = open(PublishActivity::class.java, publish)
        assertEquals("萌宠日常", publishScreen.findViewById<TextView>(R.id.circle_name)!!.text.toString())

        val circles = open(CircleActivity::class.java)
        val swipe = circles.frag<MyJoinedCircleFragment>().list(R.id.swipe_recycler)
        waitFor { swipe.count() == 1 }
        // Child 0 of the swipe menu is the publish entry.
        menuOf(swipe.row(0))!!.getChildAt(0).performClick()
        val fromMenu = shadowOf(circles).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, fromMenu.component!!.className)
        assertEquals("萌宠日常", (fromMenu.getSerializableExtra("ChooseCircles") as AuthUserCirclesResponse).name)
    }

    // B7, sharing the circle link, is PostTest's m3.

    @Test
    fun b8_searchFromTheCirclePage() {
        // No login is made here; the previous test's teardown always logs out.
        val page = details(9)
        page.click(R.id.search)
        assertEquals(SearchActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
