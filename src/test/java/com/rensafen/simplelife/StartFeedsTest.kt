/*
 * Drives the app's screens under Robolectric against a local test backend. Posts, logins, circle
 * joins and ads are prepared through the backend helpers, then screens are built with start and
 * driven by clicks, drags, intents and EventBus events. Results are read back from views, toasts,
 * started intents and the backend. Every screen built with start is recorded in controllers, and
 * tearDown destroys them, clears sticky events and logs out. This is needed because EventBus, the
 * in-memory login and the backend's data outlive a single test. Started intents are consumed as
 * they are read, so drain is called before any step whose started screen is checked.
 */
package com.rensafen.simplelife

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.rensafen.simplelife.ad.AdDetailActivity
import com.rensafen.simplelife.ad.AdPhotoActivity
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.HomeDiscoverWonderfulFragment
import com.rensafen.simplelife.home.HomeMyCircleFragment
import com.rensafen.simplelife.home.MainHomeFragment
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.login.LoginDialog
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.main.WebActivity
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.nearby.MainNearbyFragment
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.news.CollectionFragment
import com.rensafen.simplelife.news.CommentsFragment
import com.rensafen.simplelife.news.ConcernsFragment
import com.rensafen.simplelife.news.MainNewsFragment
import com.rensafen.simplelife.news.NotificationFragment
import com.rensafen.simplelife.news.SystemMessageActivity
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.setting.SettingActivity
import com.rensafen.simplelife.welcome.WelcomeActivity
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.rensafen.simplelife.wxapi.WXEntryActivity
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import com.zwlee.network.Kalle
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.constants.Build as WxBuild

/** Issue 6: launch, main screen, login, deep links, push, the three feeds, ads and web pages. */
@RunWith(RobolectricTestRunner::class)
class StartFeedsTest {

    /**
     * A getter rather than a stored value, so each read gets the application Robolectric built for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Screens are destroyed in reverse order of creation. runCatching lets a screen that is
     * already destroyed, as in the splash-back test, not stop the rest.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        // EventBus and its sticky events outlive a test: unregister this test's screens.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Without this, a screen registered in the next test would receive sticky events posted in
        // this one.
        EventBus.getDefault().removeAllStickyEvents()
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    /**
     * setup runs create, start, post-create and resume and makes the activity visible, so it is
     * laid out before the test touches its views.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, with 50 ms by
     * default. It is used after gestures and deliveries so posted work settles.
     */
    private fun frames(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Removes and returns one intent the activity started, or null when none remain, so each
     * started screen can be checked only once.
     */
    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * The non-null assertion makes a missing id fail at once with a NullPointerException rather
     * than later on a null view.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun text(v: View, id: Int) = v.v<TextView>(id).text.toString()

    private fun str(id: Int) = app.getString(id)

    private fun fragments(activity: MainActivity): List<Fragment> = activity.supportFragmentManager.fragments

    /**
     * Picks the first fragment of type F among MainActivity's top-level fragments; first() throws
     * if the page is absent.
     */
    private inline fun <reified F : Fragment> MainActivity.page(): F = fragments(this).filterIsInstance<F>().first()

    /**
     * The home page's own pages (My-circle and discover) live in MainHomeFragment's child manager,
     * not in the activity's.
     */
    private inline fun <reified F : Fragment> MainActivity.homePage(): F =
        page<MainHomeFragment>().childFragmentManager.fragments.filterIsInstance<F>().first()

    /** A user's token, as the login endpoint hands it to the app. */
    private fun token(code: String) = backend("GET", "/public/third-party/oauth/wechat-open/login?deviceType=Android&code=$code") as String

    /** Publishes a picture post as [token]'s user; returns its id. */
    private fun post(token: String, text: String, circleId: Long = 9, lat: Double? = null, lng: Double? = null): Long {
        // The attachment points at a file on the test backend's root with ratio 1.0. locationDesc
        // is set only when a latitude is given, so posts without coordinates carry no place text.
        val body = JSONObject().fluentPut("type", "PIC").fluentPut("content", text).fluentPut("circleId", circleId)
            .fluentPut("latitude", lat).fluentPut("longitude", lng).fluentPut("locationDesc", if (lat == null) null else "here")
            .fluentPut("attachments", JSONArray().fluentAdd(JSONObject().fluentPut("attachmentUrl", "${TestBackend.server.root()}/none.png").fluentPut("ratio", "1.0")))
        // The endpoint's data is the new post's id as a string; toLong throws if it is anything
        // else.
        return (backend("POST", "/api/auth/contents", token, body.toJSONString()) as String).toLong()
    }

    /** Caches the backend's ads the way the launch screen does. */
    private fun cacheAds(): JSONArray =
        (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray).also { FileConfig.get().setStringApply("ALL_ADS", it.toJSONString()) }

    private fun list(root: View): RecyclerView = root.v(R.id.recycler_view)

    /**
     * Returns the adapter's live data list, so later reads see rows added by refreshes and loads.
     */
    private fun items(root: View): List<PublicContents?> = (list(root).adapter as com.chad.library.adapter.base.BaseQuickAdapter<PublicContents?, *>).data

    /** A finger dragged over [layout] from [fromY] to [toY] (pull to refresh or pull up to load more). */
    private fun drag(layout: View, fromY: Float, toY: Float) {
        // One timestamp serves as both downTime and eventTime for every event in the gesture.
        val t = SystemClock.uptimeMillis()
        // A short first move in the drag's direction comes before the jump. Dragging 10% to 90% of
        // a 1000 px layout gives down at 100, move to 120, move to 900, then up at 900.
        val step = if (toY > fromY) 20f else -20f
        listOf(MotionEvent.ACTION_DOWN to fromY, MotionEvent.ACTION_MOVE to fromY + step, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)
            .forEach { (action, y) -> MotionEvent.obtain(t, t, action, layout.width / 2f, y, 0).also { layout.dispatchTouchEvent(it); it.recycle() } }
        // Gives the refresh layout time to react to the released gesture before the caller checks
        // the list.
        frames()
    }

    /**
     * Drags downward from 10% to 90% of the layout's height, which is the pull-to-refresh
     * direction.
     */
    private fun pullToRefresh(root: View) = root.v<SmartRefreshLayout>(R.id.refreshLayout).let { drag(it, it.height * 0.1f, it.height * 0.9f) }

    private fun pullUpAtBottom(root: View) {
        val rv = list(root)
        // Scrolls at most 100 × 3000 px, stopping once the list cannot move further down, so the
        // upward drag that follows starts at the bottom.
        repeat(100) { if (rv.canScrollVertically(1)) { rv.scrollBy(0, 3000); frames(20) } }
        root.v<SmartRefreshLayout>(R.id.refreshLayout).let { drag(it, it.height * 0.9f, it.height * 0.1f) }
    }

    /** The row view at [position], scrolled into view. */
    private fun row(root: View, position: Int): View {
        val rv = list(root)
        rv.scrollToPosition(position)
        // scrollToPosition only requests a layout, so frames run until the holder for that
        // position is bound.
        waitFor { frames(20); rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The answer WeChat's app sends to <package>.wxapi.WXEntryActivity after a SendAuth request. */
    private fun wechatAnswer(code: String?, state: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): Intent {
        // The code, state and error code are written into the bundle by the SDK's own toBundle, so
        // the extras have the layout the entry activity parses.
        val extras = Bundle().also { b -> SendAuth.Resp().apply { this.code = code; this.state = state; this.errCode = errCode }.toBundle(b) }
        val content = "weixin://sendresp?appid=" + LoginDialog.WX_APP_ID
        // The checksum extra is computed from the same content string, SDK level and package as
        // the other extras, so all four must change together.
        return Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", WxBuild.SDK_INT)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, WxBuild.SDK_INT, "com.tencent.mm"))
    }

    /** The login popup, while it shows. */
    private fun loginPopup(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.loginWX) != null }

    /** Forgets the screens started so far (the permission screen the library opens, and the like). */
    private fun drain() { while (shadowOf(app).nextStartedActivity != null) Unit }

    /**
     * Consumes the next started intent and asserts its target class; next returning null fails
     * here with a NullPointerException.
     */
    private fun opened(activity: Activity, cls: Class<*>): Intent = next(activity)!!.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * Reads a paged JSON answer's records array and keeps their ids in order, for comparing with
     * the feed's post rows.
     */
    private fun ids(page: Any?) = (page as JSONObject).getJSONArray("records").map { (it as JSONObject).getLong("id") }

    /**
     * Keeps only rows of content type "1", leaving out the ad rows (type "2"), so feed order can
     * be compared with the backend's pages.
     */
    private fun postIds(root: View) = items(root).filter { it!!.contentType == "1" }.map { it!!.id }

    /** Runs [block], which ends the process; returns the exit status it asked for. */
    private fun exitStatus(block: () -> Unit): Int? {
        // The exit status is carried out of the security manager inside an exception, which
        // unwinds System.exit instead of letting it halt the JVM.
        class Exit(val status: Int) : SecurityException()
        // The manager in place before is kept so the finally block can restore it even when block
        // throws something else.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            /**
             * Both permission checks are no-ops, so installing this manager blocks nothing except
             * exit.
             */
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            /**
             * Any System.exit or Runtime.exit inside block reaches checkExit first and is turned
             * into Exit with its status.
             */
            override fun checkExit(status: Int) = throw Exit(status)
        })
        // Returns null when block finishes without asking to exit, and the status when it does.
        return try { block(); null } catch (e: Exit) { e.status } finally { System.setSecurityManager(previous) }
    }

    /**
     * Builds the same PublicContents shape the ad screens receive as their data extra, marked as
     * an ad with content type "2".
     */
    private fun adContents(ad: JSONObject) = PublicContents().apply {
        contentType = "2"; content = ad.getString("description"); createdByName = ad.getString("name"); type = ad.getString("adType")
        mediaUrl = ad.getString("mediaUrl"); likeCount = ad.getString("likeCount"); id = ad.getLong("id"); createdOn = ad.getString("createdOn")
    }

    /**
     * Fetches the ad list fresh on each call, so the count reflects likes made since. first throws
     * if no ad has this id.
     */
    private fun adLikes(id: Long?) = (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray)
        .map { it as JSONObject }.first { it.getLong("id") == id }.getString("likeCount")

    @Test
    fun s1FirstLaunchShowsTheFetchedAdCountsDownFiveToOneAndSkipOpensMain() {
        // Reading the server property before any screen starts makes the backend exist before the
        // app's first request.
        TestBackend.server
        // No cached ad list means WelcomeActivity takes the first-launch path.
        assertFalse(FileConfig.get().contains("ALL_ADS"))
        val splash = start(WelcomeActivity::class.java)
        val label = splash.v<TextView>(R.id.skip_loading)
        val labels = arrayListOf(label.text.toString())
        // Four one-second steps give five labels in all, the initial one included, one for each
        // second from five down to one.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); labels.add(label.text.toString()) }
        assertEquals(listOf("跳过5秒", "跳过4秒", "跳过3秒", "跳过2秒", "跳过1秒"), labels)
        val ad = splash.v<com.sunfusheng.GlideImageView>(R.id.ad_image)
        waitFor { ad.drawable != null }
        // The ad fetched on a first launch shows without a tap handler; the list is cached for later.
        assertFalse(ad.hasOnClickListeners())
        assertTrue(FileConfig.get().getString("ALL_ADS", "").contains("PIC"))
        // Tapping the countdown label skips the wait.
        label.performClick()
        assertEquals(MainActivity::class.java.name, next(splash)!!.component!!.className)
        assertTrue(splash.isFinishing)
        // The countdown was cancelled: its end opens no second main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(next(splash))
    }

    @Test
    fun s1LaterLaunchShowsACachedPictureAdAndTappingItOpensTheAdOverMain() {
        TestBackend.server
        // The backend's list is read directly to build a cache whose first entry is a video ad.
        val ads = backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray
        val pic = ads.getJSONObject(1)
        // Only picture ads are drawn from the cache, however high a video ad's sort.
        val video = JSONObject(HashMap(ads.getJSONObject(0))).fluentPut("adType", "VID").fluentPut("sort", "9")
        FileConfig.get().setStringApply("ALL_ADS", JSONArray().fluentAdd(video).fluentAdd(pic).toJSONString())
        val splash = start(WelcomeActivity::class.java)
        splash.v<View>(R.id.ad_image).performClick()
        // The ad's page opens over the main screen (started screens are read newest first).
        val data = opened(splash, AdDetailActivity::class.java).getSerializableExtra("data") as PublicContents
        opened(splash, MainActivity::class.java)
        assertEquals(pic.getLong("id"), data.id)
        assertEquals(pic.getString("description"), data.content)
        assertEquals("2", data.contentType)
        assertTrue(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(next(splash))
        // This launch's fetch refreshes the cache for the next one.
        waitFor { JSON.parseArray(FileConfig.get().getString("ALL_ADS", "")).size == ads.size }
    }

    @Test
    fun s2MainScreenPagesMeAndPublishBehindLoginAndBackTwiceExits() {
        TestBackend.server
        // Granting storage up front avoids a permission request from the library when screens are
        // created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = start(MainActivity::class.java)
        // Each pair is a bottom tab and the pager page it must show; the loop ends back on home,
        // page 0.
        listOf(R.id.navigation_btn_nearby to 1, R.id.navigation_btn_news to 2, R.id.navigation_btn_home to 0).forEach { (tab, page) ->
            main.v<View>(tab).performClick()
            assertEquals(page, main.main_view_pager.currentItem)
        }
        // Clears screens started while switching tabs, so the assertNull below checks only the Me
        // and centre taps.
        drain()
        // Logged out, Me and the centre button show the login popup instead of their screens.
        main.v<View>(R.id.navigation_btn_me).performClick()
        loginPopup()!!.dismiss()
        main.v<View>(R.id.navigation_btn_center).performClick()
        // The centre button's popup is checked with a wait, unlike Me's.
        waitFor { loginPopup() != null }
        loginPopup()!!.dismiss()
        assertNull(next(main))
        login("s2-user")
        main.v<View>(R.id.navigation_btn_me).performClick()
        opened(main, MineActivity::class.java)
        main.v<View>(R.id.navigation_btn_center).performClick()
        // Publish opens later than the tap. peekNextStartedActivity waits without consuming, so
        // opened still finds the intent.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        opened(main, PublishActivity::class.java)
        // Back warns once; a press more than 2 s later warns again; a second press within 2 s exits.
        val toasts = ShadowToast.shownToastCount()
        main.onBackPressed()
        // 2100 ms is past the 2-second window, so the second press warns again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        main.onBackPressed()
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The third press comes within 2 s of the second and calls exit; exitStatus catches status
        // 0 instead of ending the test JVM.
        assertEquals(0, exitStatus { main.onBackPressed() })
        assertTrue(main.isFinishing)
        // Lets any work posted around the exit run inside this test rather than leak into the next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun s3WeChatLoginFromThePopupKeepsTheTokenFetchesTheUserAndSwitchesHomeToMyCircles() {
        TestBackend.server
        val code = "s3-wechat-user"
        // Already a member of circle 3 with a post there, so My-circle has posts after login.
        val early = token(code)
        // Joins circle 3 with the token fetched before the app logs in, so the same user has a
        // circle and a post once logged in.
        backend("POST", "/api/auth/user/circles/3", early)
        val postId = post(early, "s3 post", 3)
        val main = start(MainActivity::class.java)
        // The notifications page's root view, from the news fragment's children, shows an error
        // while nobody is logged in.
        val notices = main.page<MainNewsFragment>().childFragmentManager.fragments.filterIsInstance<NotificationFragment>().first().requireView()
        waitFor { notices.v<View>(R.id.commonError).visibility == View.VISIBLE }
        main.v<View>(R.id.navigation_btn_me).performClick()
        val popup = loginPopup()!!
        popup.findViewById<View>(R.id.loginWX).performClick()
        // This toast is shown when the WeChat package is not installed.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        // Registering the WeChat package makes the second tap send the SDK request instead of the
        // toast.
        shadowOf(app.packageManager).addPackage("com.tencent.mm")
        drain()
        popup.findViewById<View>(R.id.loginWX).performClick()
        // The popup closes once the request has gone out.
        assertFalse(popup.isShowing)
        // The SDK's request to WeChat.
        val request = next(main)!!
        assertEquals("com.tencent.mm", request.component!!.packageName)
        // The request is rebuilt from its extras, so its scope can be checked and its state echoed
        // in both answers below.
        val req = SendAuth.Req(request.extras)
        assertEquals("snsapi_userinfo", req.scope)
        // The news pages' logged-out notice requests (tag 1) have all answered, with their toasts.
        waitFor { !Kalle.contain(1) }
        // WeChat's part: a cancelled sign-in, then a granted one, each answered to WXEntryActivity.
        val cancelled = start(WXEntryActivity::class.java, wechatAnswer(null, req.state, BaseResp.ErrCode.ERR_USER_CANCEL))
        // A cancelled answer shows this toast, closes the entry screen and leaves the user logged
        // out.
        assertEquals("已取消微信登录", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)
        assertFalse(LoginManager.getInstance().isLogin)
        val entry = start(WXEntryActivity::class.java, wechatAnswer(code, req.state))
        waitFor { LoginManager.getInstance().isLogin }
        assertTrue(entry.isFinishing)
        // The app keeps the token under Constants.TOKEN_DATA. Using it against the backend proves
        // it belongs to the user named after the code.
        val kept = FileConfig.get().getString(Constants.TOKEN_DATA, "")
        assertEquals(code, (backend("GET", "/api/auth/user", kept) as JSONObject).getString("nickName"))
        assertEquals(code, LoginManager.getInstance().user.nickName)
        // Home shows My-circle with the member's posts; the news pages load.
        assertEquals(0, main.page<MainHomeFragment>().requireView().v<NoScrollViewPager>(R.id.container).currentItem)
        val myCircle = main.homePage<HomeMyCircleFragment>().requireView()
        waitFor { items(myCircle).any { it?.id == postId } }
        // The same notices page that showed an error while logged out now loads, and finds nothing
        // to list.
        waitFor { notices.v<View>(R.id.noData).visibility == View.VISIBLE }
        assertEquals(View.GONE, notices.v<View>(R.id.error_layout).visibility)
    }

    @Test
    fun s3WeiboLoginLogsInWithTheWeiboAppsAnswer() {
        TestBackend.server
        val weibo = ComponentName("com.sina.weibo", "com.sina.weibo.Home")
        // A launcher activity in Weibo's package lets the sign-in start that app for a result
        // instead of another route.
        shadowOf(app.packageManager).addActivityIfNotPresent(weibo)
        shadowOf(app.packageManager).addIntentFilterForActivity(weibo,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val main = start(MainActivity::class.java)
        main.v<View>(R.id.navigation_btn_me).performClick()
        loginPopup()!!.findViewById<View>(R.id.loginWB).performClick()
        val signIn = shadowOf(main).nextStartedActivityForResult
        assertEquals(weibo, signIn.intent.component)
        // Weibo's part: the user grants, and the Weibo app returns the uid and token to the activity.
        val answer = Intent().putExtra(WBAPIFactory.EXTRA_UID, "s3wb-1").putExtra(WBAPIFactory.EXTRA_ACCESS_TOKEN, "wb-token-1")
        // The result goes back to the same intent the activity started, so the sign-in code
        // receives the uid and token.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, answer)
        waitFor { LoginManager.getInstance().isLogin }
        // The backend names a Weibo user from the uid, which gives this nickname.
        assertEquals("微博用户s3wb-1", LoginManager.getInstance().user.nickName)
        val kept = FileConfig.get().getString(Constants.TOKEN_DATA, "")
        assertEquals(LoginManager.getInstance().user.id, (backend("GET", "/api/auth/user", kept) as JSONObject).getLong("id"))
    }

    @Test
    fun s4DeepLinksOpenThePostTheCircleTheNewsTabsSystemMessagesAndWebPages() {
        TestBackend.server
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // The manifest routes the app's custom scheme to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link("xsh://content?id=1"), 0)!!.activityInfo.name)
        // The controller is kept so later links arrive through newIntent on the same screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("xsh://content?id=12")).also { controllers.add(it) }
        val main = controller.setup().get()
        // drain runs before each link, so the assertions see only the screens that link started.
        fun deliver(uri: String) { drain(); controller.newIntent(link(uri)); frames() }
        assertEquals("12", opened(main, DetailsInsideActivity::class.java).getStringExtra("id"))
        deliver("xsh://circle?id=3")
        assertEquals("3", opened(main, CircleDetailsActivity::class.java).getStringExtra("id"))
        val news = main.page<MainNewsFragment>()
        // Each entry holds a notice type, the news tab it must show, and whether targetId 5 also
        // opens that post.
        listOf(
            Triple("MESSAGE", NotificationFragment::class.java, false), Triple("LIKE", CollectionFragment::class.java, true),
            Triple("FAVOURITE", CollectionFragment::class.java, true), Triple("FOLLOW", ConcernsFragment::class.java, false),
            Triple("COMMENT", CommentsFragment::class.java, true), Triple("Q", CommentsFragment::class.java, true)
        ).forEach { (type, tab, opensPost) ->
            main.v<View>(R.id.navigation_btn_home).performClick()
            deliver("xsh://notice?type=$type&targetId=5")
            assertEquals(type, 2, main.main_view_pager.currentItem)
            // Exactly one news child is visible; single throws if none or several are.
            assertEquals(type, tab, news.childFragmentManager.fragments.single { !it.isHidden }.javaClass)
            if (opensPost) assertEquals("5", opened(main, DetailsInsideActivity::class.java).getStringExtra("id")) else assertNull(next(main))
        }
        deliver("xsh://notice?type=NOTICE")
        opened(main, SystemMessageActivity::class.java)
        // A plain web link opens WebActivity with the link as data and an empty title.
        deliver("https://example.org/page?x=1")
        val web = opened(main, WebActivity::class.java)
        assertEquals("https://example.org/page?x=1", web.getStringExtra("data"))
        assertEquals("", web.getStringExtra("title"))
        // Unknown types and schemes open nothing.
        deliver("xsh://notice?type=OTHER&targetId=5")
        deliver("ftp://example.org/file")
        assertNull(next(main))
        // A message notice that starts the main screen shows the notifications once.
        val cold = start(MainActivity::class.java, link("xsh://notice?type=MESSAGE"))
        frames()
        assertEquals(NotificationFragment::class.java, cold.page<MainNewsFragment>().childFragmentManager.fragments.single { !it.isHidden }.javaClass)
    }

    @Test
    fun s5AClickedPushOpensMainWhichDispatchesItsLink() {
        TestBackend.server
        val id = post(token("s5-author"), "s5 post")
        // setPackage limits the broadcast to the app's own receivers; the activity extra carries
        // the link to open.
        app.sendBroadcast(Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(app.packageName)
            .putExtra(XGPushBaseReceiver.EXTRA_ACTIVITY, "xsh://content?id=$id"))
        frames()
        // The receiver starts MainActivity from the application context, so the intent is read
        // from the application's shadow.
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Building MainActivity from that intent makes it dispatch the link, opening the post.
        val main = start(MainActivity::class.java, open)
        assertEquals("$id", opened(main, DetailsInsideActivity::class.java).getStringExtra("id"))
    }

    @Test
    fun a1DiscoverPagesTwoColumnCardsWithAdsRefreshesLoadsToTheEndLikesAndOpens() {
        TestBackend.server
        val author = token("a1-author")
        // 21 posts make more than one page of 20, so loading more has something to fetch.
        repeat(21) { post(author, "a1 post $it") }
        val ads = cacheAds().map { (it as JSONObject).getLong("id") }
        val main = start(MainActivity::class.java)
        // Logged out, the home container opens on page 1, discover.
        assertEquals(1, main.page<MainHomeFragment>().requireView().v<NoScrollViewPager>(R.id.container).currentItem)
        val discover = main.homePage<HomeDiscoverWonderfulFragment>().requireView()
        waitFor { items(discover).isNotEmpty() }
        val first = backend("GET", "/public/contents?pageSize=20&pageNo=1") as JSONObject
        assertEquals(2, (list(discover).layoutManager as androidx.recyclerview.widget.StaggeredGridLayoutManager).spanCount)
        // Twenty posts, newest first, with a cached ad at position 10.
        assertEquals(21, items(discover).size)
        // The ad sits at index 10, after the first ten posts, giving 20 posts plus one ad.
        assertEquals("2", items(discover)[10]!!.contentType)
        assertTrue(items(discover)[10]!!.id in ads)
        assertEquals(ids(first), postIds(discover))
        // Pulling up loads page after page, each with an ad, until the last; then nothing more.
        for (page in 2..first.getIntValue("pages")) {
            // Each load must grow the list before the next pull, or the wait times out.
            val before = items(discover).size
            pullUpAtBottom(discover)
            waitFor { items(discover).size > before }
        }
        // The backend is shared across tests, so counts come from its answer. For example, total
        // 45 over 3 pages gives 45 + 3 = 48 rows, one ad per page.
        assertEquals(first.getIntValue("total") + first.getIntValue("pages"), items(discover).size)
        pullUpAtBottom(discover)
        // The sleep lets any request from the extra pull finish and frames delivers it, so an
        // unchanged count really means nothing was added.
        Thread.sleep(300)
        frames()
        assertEquals(first.getIntValue("total") + first.getIntValue("pages"), items(discover).size)
        // Pulling down reloads the first page, with a new post on top.
        val newest = post(author, "a1 newest")
        // Scrolled back to the top so the downward drag refreshes rather than scrolling the list.
        list(discover).scrollToPosition(0)
        frames()
        pullToRefresh(discover)
        waitFor { items(discover).firstOrNull()?.id == newest }
        // A refresh replaces the list with the first page again: 20 posts plus one ad.
        assertEquals(21, items(discover).size)
        // Like on a card: logged out the login popup; logged in the like is counted.
        row(discover, 0).v<View>(R.id.like_layout).performClick()
        loginPopup()!!.dismiss()
        login("a1-reader")
        val reader = FileConfig.get().getString(Constants.TOKEN_DATA, "")
        // The row is fetched again after login, because scrolling and binding may have changed the
        // view at position 0.
        val card = row(discover, 0)
        card.v<View>(R.id.like_layout).performClick()
        // The count shows 1 because the newest post was just made and no one had liked it.
        waitFor { text(card, R.id.like_and_comments_num) == "1" }
        assertEquals("YES", (backend("GET", "/public/contents/$newest", reader) as JSONObject).getString("isLike"))
        // A tap opens the post, or the ad.
        drain()
        // drain clears anything started by the login and like, so the tap's screen is the next
        // intent.
        row(discover, 0).performClick()
        assertEquals("$newest", opened(main, DetailsInsideActivity::class.java).getStringExtra("id"))
        row(discover, 10).performClick()
        assertEquals("2", (opened(main, AdDetailActivity::class.java).getSerializableExtra("data") as PublicContents).contentType)
    }

    @Test
    fun a1DiscoverThatCannotLoadShowsItsOwnErrorText() {
        lateinit var discover: View
        // The whole screen lifetime runs inside backendDown, so every request it makes fails.
        // discover is lateinit because it is assigned inside the lambda.
        backendDown {
            discover = start(MainActivity::class.java).homePage<HomeDiscoverWonderfulFragment>().requireView()
            waitFor { discover.v<View>(R.id.error_layout).visibility == View.VISIBLE }
        }
        assertEquals("无数据", text(discover, R.id.commonErrorTxt))
    }

    @Test
    fun a2MyCirclesAsksToLogInThenToJoinAndThenPagesTheJoinedCirclesPosts() {
        TestBackend.server
        val author = token("a2-author")
        // All posts go to circle 5, which the reader joins later.
        repeat(21) { post(author, "a2 post $it", 5) }
        cacheAds()
        val main = start(MainActivity::class.java)
        val home = main.page<MainHomeFragment>().requireView()
        val myCircle = main.homePage<HomeMyCircleFragment>().requireView()
        // Logged out: the login prompt.
        assertEquals(View.VISIBLE, myCircle.v<View>(R.id.noData).visibility)
        // Logged out, the empty view's button opens the login popup.
        myCircle.v<View>(R.id.noDataBtn).performClick()
        loginPopup()!!.dismiss()
        // Logged in without circles: the prompt to join, and home switches to discover.
        login("a2-reader")
        waitFor { text(myCircle, R.id.noDataTxt) == str(R.string.home_please_join_circle_look) }
        // With no circles joined, home moves over to discover, page 1.
        assertEquals(1, home.v<NoScrollViewPager>(R.id.container).currentItem)
        // After joining a circle: its posts, twenty a page with an ad, then the next page.
        val reader = FileConfig.get().getString(Constants.TOKEN_DATA, "")
        backend("POST", "/api/auth/user/circles/5", reader)
        // The first item of the home header's recycler switches the container back to My-circle,
        // page 0.
        home.v<RecyclerView>(R.id.view_recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(0, home.v<NoScrollViewPager>(R.id.container).currentItem)
        // The empty view's button reloads the feed now that the user has joined circle 5.
        myCircle.v<View>(R.id.noDataBtn).performClick()
        waitFor { items(myCircle).isNotEmpty() }
        assertEquals(21, items(myCircle).size)
        assertEquals("2", items(myCircle)[10]!!.contentType)
        assertEquals(ids(backend("GET", "/api/auth/user/circles/contents?pageNo=1&pageSize=20", reader)), postIds(myCircle))
        pullUpAtBottom(myCircle)
        waitFor { items(myCircle).size > 21 }
        val page2 = ids(backend("GET", "/api/auth/user/circles/contents?pageNo=2&pageSize=20", reader))
        // The first 21 rows are page one's 20 posts and its ad; the rest, minus ads, must equal
        // page two.
        assertEquals(page2, items(myCircle).drop(21).filter { it!!.contentType == "1" }.map { it!!.id })
    }

    @Test
    fun a3NearbyAsksForLocationThenShowsPostsByDistanceLoadsMoreAndOpensOne() {
        TestBackend.server
        val lat = -45.0
        val lng = -120.0
        val author = token("a3-author")
        // The offsets move each post north by whole degrees of latitude, about 111 km each. 0.05,
        // 0.3, 0.65 and 1.4 give roughly 6, 33, 72 and 155 km, one post per distance band.
        val near = listOf(0.05, 0.3, 0.65, 1.4).map { post(author, "a3 post +$it", 9, lat + it, lng) }
        // 17 posts at 2.0 degrees fill the first page to 20 with the 4 near ones, and leave the
        // rest for page two.
        repeat(17) { post(author, "a3 far post $it", 9, lat + 2.0, lng) }
        val main = start(MainActivity::class.java)
        val nearby = main.page<MainNearbyFragment>().requireView()
        // Without the location permission: the prompt to grant it, and no position.
        assertEquals(app.getString(R.string.no_location_permission, str(R.string.request_permission)), text(nearby, R.id.noDataTxt))
        // Without the permission, the application holds no position yet.
        assertNull((app as CompatApplication).newestLatLng)
        // Granted, with a position from the location service: the nearest posts first, by distance band.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // An enabled GPS provider with a current last-known fix gives the app its position without
        // waiting for updates.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        nearby.v<View>(R.id.noDataBtn).performClick()
        // The nearby page has 20 rows with no ad row.
        waitFor { items(nearby).size == 20 }
        assertEquals(near, items(nearby).take(4).map { it!!.id })
        val bands = listOf(R.string.home_distance1, R.string.home_distance2, R.string.home_distance3, R.string.home_distance4).map { str(it) }
        // Each of the first four rows shows a different band label, nearest first.
        assertEquals(bands, (0..3).map { text(row(nearby, it), R.id.address) })
        // Pulling up loads the next page.
        pullUpAtBottom(nearby)
        waitFor { items(nearby).size > 20 }
        val page2 = backend("GET", "/public/nearby/contents?longitude=$lng&latitude=$lat&pageSize=20&pageNo=2")
        assertEquals(ids(page2), items(nearby).drop(20).map { it!!.id })
        // A tap opens the post.
        drain()
        row(nearby, 0).performClick()
        assertEquals("${near[0]}", opened(main, DetailsInsideActivity::class.java).getStringExtra("id"))
    }

    @Test
    fun a3NearbyFailedRefreshShowsTheErrorAndRetries_aVideoShownInARowAPictureUsedKeepsItsOwnHeight() {
        // The backend answers the nearby list with a failure until the retry.
        val http = TestBackend.http
        // The backend is the JDK HttpServer; this more specific context takes the nearby path. It
        // answers HTTP 200 with a failure code in the body, so the app sees a failed answer, not a
        // transport error.
        http.createContext("/app/public/nearby") { ex -> """{"code":503,"msg":"busy","data":null}""".toByteArray().let {
            ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        val (lat, lng) = 60.0 to 30.0
        val author = token("a3v-author")
        repeat(3) { post(author, "a3v pic $it", 9, lat + 0.01 * (it + 1), lng) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        val nearby = start(MainActivity::class.java).page<MainNearbyFragment>().requireView()
        // The handler is removed even if the wait fails, so the retry and later tests reach the
        // normal nearby list.
        try { waitFor { nearby.v<View>(R.id.commonError).isShown } } finally { http.removeContext("/app/public/nearby") }
        nearby.v<View>(R.id.commonErrorBtn).performClick()
        waitFor { items(nearby).firstOrNull()?.content == "a3v pic 0" }
        // A picture row's image gets a fixed height from its ratio.
        assertTrue(row(nearby, 0).v<View>(R.id.image).layoutParams.height > 0)
        val img = "${TestBackend.server.root()}/none.png"
        backend("POST", "/api/auth/contents", author, JSONObject().fluentPut("type", "VID").fluentPut("content", "a3v video")
            .fluentPut("videoUrl", "$img.mp4").fluentPut("coverUrl", img).fluentPut("circleId", 9)
            .fluentPut("latitude", lat).fluentPut("longitude", lng).fluentPut("locationDesc", "here").toJSONString())
        pullToRefresh(nearby)
        waitFor { items(nearby).firstOrNull()?.content == "a3v video" }
        // After refresh, the video post takes the first row, possibly reusing a view whose height
        // a picture had set; it must be back to WRAP_CONTENT.
        assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, row(nearby, 0).v<View>(R.id.image).layoutParams.height)
    }

    @Test
    fun k1AdDetailShowsTheAdLikesItOnceLoggedInAndOpensItsPhoto() {
        TestBackend.server
        val ad = (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray).getJSONObject(0)
        // The ad is passed the way the splash and feeds pass it, as a PublicContents in the data
        // extra.
        val detail = start(AdDetailActivity::class.java, Intent(app, AdDetailActivity::class.java).putExtra("data", adContents(ad)))
        assertEquals(ad.getString("name"), text(detail.window.decorView, R.id.nick_name))
        assertEquals(ad.getString("description"), text(detail.window.decorView, R.id.content))
        assertEquals(View.GONE, detail.v<View>(R.id.video_layout).visibility)
        val grid = detail.v<RecyclerView>(R.id.recycler)
        // The ad has one media item, so the grid has one cell.
        assertEquals(1, grid.adapter!!.itemCount)
        // Like: logged out the login popup; logged in it counts on the backend, and a second tap takes it back.
        val before = adLikes(ad.getLong("id")).toInt()
        detail.v<View>(R.id.like_img).performClick()
        loginPopup()!!.dismiss()
        login("k1-reader")
        detail.v<View>(R.id.like_img).performClick()
        waitFor { text(detail.window.decorView, R.id.like_tv) == "${before + 1}" }
        assertEquals("${before + 1}", adLikes(ad.getLong("id")))
        // A second tap takes the like back, returning the count to its starting value.
        detail.v<View>(R.id.like_img).performClick()
        waitFor { text(detail.window.decorView, R.id.like_tv) == "$before" }
        // The picture opens full screen.
        waitFor { frames(20); grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val photo = opened(detail, AdPhotoActivity::class.java)
        assertEquals(0, photo.getIntExtra("index", -1))
        assertEquals(ad.getLong("id"), (photo.getSerializableExtra("data") as PublicContents).id)
    }

    @Test
    fun k2AdPhotoShowsThePictureLikesItAndClosesOnTap() {
        TestBackend.server
        val ad = (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray).getJSONObject(1)
        login("k2-reader")
        val intent = Intent(app, AdPhotoActivity::class.java).putExtra("data", adContents(ad)).putExtra("index", 0)
        val photo = start(AdPhotoActivity::class.java, intent)
        val root = photo.window.decorView
        assertEquals(ad.getString("name"), text(root, R.id.user_name))
        assertEquals(ad.getString("likeCount"), text(root, R.id.like_tv))
        // A single picture hides the page indicator.
        assertEquals(View.GONE, photo.v<View>(R.id.pageIndicator).visibility)
        photo.v<View>(R.id.like_layout).performClick()
        waitFor { text(root, R.id.like_tv) == "${ad.getIntValue("likeCount") + 1}" }
        assertEquals("${ad.getIntValue("likeCount") + 1}", adLikes(ad.getLong("id")))
        // Tapping the picture closes the screen.
        waitFor { frames(20); photo.findViewById<android.widget.ImageView>(R.id.item_video_picture_preview_img)?.drawable != null }
        val picture = photo.v<View>(R.id.item_video_picture_preview_img)
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the picture's centre make one tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            MotionEvent.obtain(t, t + 50, it, picture.width / 2f, picture.height / 2f, 0).also { e -> picture.dispatchTouchEvent(e); e.recycle() }
        }
        // 500 ms of looper time lets any delayed tap handling run before checking that the screen
        // closed.
        frames(500)
        assertTrue(photo.isFinishing)
    }

    @Test
    fun k3WebPagesOpenFromTheSettingsAgreementLinksAndHandleMailLinks() {
        TestBackend.server
        // Logged in before the settings screen is built.
        login("k3-user")
        val settings = start(SettingActivity::class.java)
        settings.v<View>(R.id.setting_privacy_policy).performClick()
        assertEquals("https://app.example/privacy.html", opened(settings, WebActivity::class.java).getStringExtra("data"))
        settings.v<View>(R.id.setting_service_agreement).performClick()
        val agreement = opened(settings, WebActivity::class.java)
        // The agreement's intent is used to build WebActivity, which loads the URL and sets its
        // title from the intent.
        val web = start(WebActivity::class.java, agreement)
        val page = web.v<android.webkit.WebView>(R.id.webView)
        assertEquals("https://app.example/agreement.html", shadowOf(page).lastLoadedUrl)
        assertEquals(str(R.string.setting_service_agreement), text(web.window.decorView, R.id.title_tv))
        // A mail address opens the mail chooser; other links load in the page.
        val client = shadowOf(page).webViewClient
        // Returning true means the app handled the mail link itself, by starting a chooser with
        // the address as EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@app.example"))
        val mail = next(web)!!
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals(listOf("help@app.example"), (mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringArrayExtra(Intent.EXTRA_EMAIL))!!.toList())
        // Other links return false and start nothing, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"))
        assertNull(next(web))
        web.v<View>(R.id.iv_back).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun s1BackOnTheSplashEndsItsCountdownSoNoMainScreenOpensLater() {
        TestBackend.server
        val splash = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        splash.get().onBackPressed()
        assertTrue(splash.get().isFinishing)
        // The splash is destroyed in full before the countdown's time passes, so a countdown still
        // running would show as a started screen.
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(next(splash.get()))
    }

    @Test
    fun a4AfterAnEventReloadsTwoPagesAsOneLoadingMoreAddsOnlyNewPostsInBothFeeds() {
        TestBackend.server
        val author = token("a4-author")
        // 45 posts in circle 5 give three pages of 20, so both feeds can load a second page and
        // still have more.
        repeat(45) { post(author, "a4 post $it", 5) }
        cacheAds()
        login("a4-reader")
        // Joins circle 5 with the reader's token, so My-circle lists these posts.
        backend("POST", "/api/auth/user/circles/5", FileConfig.get().getString(Constants.TOKEN_DATA, ""))
        val main = start(MainActivity::class.java)
        val pager = main.page<MainHomeFragment>().requireView().v<NoScrollViewPager>(R.id.container)
        val feeds = listOf(main.homePage<HomeMyCircleFragment>().requireView(), main.homePage<HomeDiscoverWonderfulFragment>().requireView())
        // Each feed is made the visible page, waits for its first page, then loads a second one to
        // reach 40 posts.
        feeds.forEachIndexed { i, feed ->
            pager.currentItem = i
            waitFor { items(feed).isNotEmpty() }
            pullUpAtBottom(feed)
            waitFor { postIds(feed).size == 40 }
        }
        // A comment elsewhere reloads both feeds' forty posts as one page (with one ad).
        EventBus.getDefault().post(CommentEvent(1))
        feeds.forEach { feed -> waitFor { items(feed).size == 41 } }
        feeds.forEachIndexed { i, feed ->
            pager.currentItem = i
            // Loading more after the merged reload must add only posts past the first 40; distinct
            // catches any repeated id.
            pullUpAtBottom(feed)
            waitFor { postIds(feed).size > 40 }
            assertEquals(postIds(feed).distinct(), postIds(feed))
        }
    }

    @Test
    fun a5DiscoverCardsBoundAgainKeepTheirLikeCountAndAnAdItsOwnPictureHeight() {
        TestBackend.server
        val author = token("a5-author")
        repeat(21) { post(author, "a5 post $it") }
        cacheAds()
        login("a5-reader")
        val main = start(MainActivity::class.java)
        // Logged in, home opens on My-circle, so the discover page is chosen by hand.
        main.page<MainHomeFragment>().requireView().v<NoScrollViewPager>(R.id.container).currentItem = 1
        val discover = main.homePage<HomeDiscoverWonderfulFragment>().requireView()
        waitFor { items(discover).size == 21 }
        val card = row(discover, 0)
        card.v<View>(R.id.like_layout).performClick()
        waitFor { text(card, R.id.like_and_comments_num) == "1" }
        // Scrolled down, the ad is bound on a recycled view whose post picture was sized by its ratio.
        val rv = list(discover)
        // Scrolls 100 px at a time until the ad at position 10 is bound, on a view that may have
        // been recycled from a post row.
        while (rv.findViewHolderForAdapterPosition(10) == null) { rv.scrollBy(0, 100); frames(20) }
        assertEquals("2", items(discover)[10]!!.contentType)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(discover, 10).v<View>(R.id.image).layoutParams.height)
        // Scrolled away and back, the liked card is bound again.
        row(discover, 20)
        assertEquals("1", text(row(discover, 0), R.id.like_and_comments_num))
    }

    @Test
    fun k4AdScreensOpenedOnALikedAdShowItLikedAndATapTakesTheLikeBack() {
        TestBackend.server
        val ad = (backend("GET", "/public/ads/list?pageSize=20&pageNo=1") as JSONArray).getJSONObject(0)
        login("k4-reader")
        // Each ad screen is paired with its own like button.
        for ((cls, button) in listOf(AdDetailActivity::class.java to R.id.like_img, AdPhotoActivity::class.java to R.id.like_layout)) {
            var liked: PublicContents? = null
            // The ad is liked through the request layer, before the screen opens, and the loop
            // waits for the answer.
            UserRequest.like(ad.getString("id"), object : DialogCallback<PublicContents>(null, false) {
                override fun onResponse(response: SimpleResponse<PublicContents, String>?) { liked = response?.succeed() }
            })
            waitFor { liked != null }
            val count = liked!!.likeCount!!.toInt()
            // The screen gets the liked state and count from that answer, as if opened from a feed
            // that knew the like.
            val data = adContents(ad).apply { like = liked!!.like; likeCount = "$count" }
            @Suppress("UNCHECKED_CAST")
            val screen = start(cls as Class<Activity>, Intent(app, cls).putExtra("data", data))
            assertEquals("$count", text(screen.window.decorView, R.id.like_tv))
            assertEquals(R.drawable.liked, shadowOf(screen.v<ImageView>(R.id.like_img).drawable).createdFromResId)
            screen.v<View>(button).performClick()
            // Tapping on a liked ad takes the like back, lowering both the shown and the stored
            // count by one.
            waitFor { text(screen.window.decorView, R.id.like_tv) == "${count - 1}" }
            assertEquals("${count - 1}", adLikes(ad.getLong("id")))
        }
    }
}
