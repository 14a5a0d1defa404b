/*
 * Drives the app's own-profile, profile-editor and settings screens under Robolectric against a
 * running test backend, checking both what the views show and what the backend stored. Each test
 * logs in with its own code so users never collide, then seeds data through direct backend calls
 * or the app's own request classes. Screens are started through controllers kept in one list, and
 * the intents they fire are consumed with next(), which starts the requested screen in turn.
 * Asynchronous answers are awaited by polling helpers that idle the main looper. tearDown must run
 * settle before destroying screens and logging out, because pending callbacks would otherwise land
 * on dead activities or leak into the next test.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.EditIndustryActivity
import com.rensafen.simplelife.editProfile.EditNickNameActivity
import com.rensafen.simplelife.editProfile.EditProfileActivity
import com.rensafen.simplelife.editProfile.EditRegionActivity
import com.rensafen.simplelife.editProfile.EditSignActivity
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.HomeMyCircleFragment
import com.rensafen.simplelife.home.MainHomeFragment
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.main.WebActivity
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.mine.MyCircleFragment
import com.rensafen.simplelife.mine.MyCollectionFragment
import com.rensafen.simplelife.mine.MyPublishFragment
import com.rensafen.simplelife.mine.adapter.MyPublishAdapter
import com.rensafen.simplelife.mine.widget.ProfileItemView
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.setting.ContactUsActivity
import com.rensafen.simplelife.setting.PrivacySettingsActivity
import com.rensafen.simplelife.setting.PushNotificationSettingsActivity
import com.rensafen.simplelife.setting.SettingActivity
import com.rensafen.simplelife.setting.ShieldActivity
import com.rensafen.simplelife.widget.noScrollViewPager.NoScrollViewPager
import com.yanzhenjie.recyclerview.SwipeMenuView
import com.zwlee.network.Kalle
import com.zwlee.network.simple.SimpleResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.Calendar
import javax.imageio.ImageIO

/** Issue 10: my profile (D1-D4), editing it (D5-D13) and the settings (H1-H7). */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    /**
     * Every controller start() has built, in creation order; tearDown walks it backwards so the
     * newest screens close first.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        // Lets the requests still under way end here, then closes the screens (and their subscriptions).
        settle()
        // Screens a test already destroyed itself, as h6 does, are skipped. runCatching keeps one
        // failing lifecycle step from leaving the remaining screens open.
        controllers.reversed().filter { !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs only after the screens are gone, so no screen still observing the user sees the
        // logout.
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    // ------------------------------------------------------------------ screens and views

    /** Gives the requests still under way up to 5 s to end (without failing: the registry is shared by every test). */
    private fun settle() {
        // The deadline only ends the wait and never throws, so a stray request from another test
        // cannot fail this one.
        val end = System.currentTimeMillis() + 5_000
        // Polls Kalle.contain for every id from 0 to 60 and keeps looping while any of them is
        // still registered.
        while ((0..60).any { Kalle.contain(it) } && System.currentTimeMillis() < end) {
            // Idling delivers the callbacks that finished requests have posted to the main thread.
            // Without it their entries would never be removed from the registry.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the network threads make progress between idles instead of
            // spinning.
            Thread.sleep(20)
        }
    }

    /** Waits for the answer to the request just sent with a loading dialog (it shows from start to end). */
    private fun answered() {
        // Idles first so a dialog that the click only posted is actually shown before the loop
        // checks it.
        shadowOf(Looper.getMainLooper()).idle()
        // If no dialog was ever shown, getLatestDialog is null and `null == false` is false. The
        // wait then runs to its timeout, so call this only after an action that opens a loading
        // dialog.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    /**
     * The controller is recorded before setup() runs, so a screen whose creation throws part way
     * is still closed by tearDown.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()

    /** Starts the screen [from] has just asked for, which must be a [cls]. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue. A second call for the
        // same click returns the next one, or null.
        val intent = shadowOf(from).nextStartedActivity
        // A null intent gives a null class name here and fails with a readable message rather than
        // a NullPointerException.
        assertEquals(cls.name, intent?.component?.className)
        return start(cls, intent)
    }

    /**
     * The `!!` makes a missing id fail at once, at the lookup, instead of later at first use.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    /** The view [id] in the topmost popup showing. */
    private fun <T : View> popup(id: Int): T =
        ShadowDialog.getShownDialogs().reversed().filter { it.isShowing }.firstNotNullOf { it.findViewById<T>(id) }

    /**
     * Reports whether any dialog still showing holds [id]. Dialogs that were dismissed stay in
     * getShownDialogs but fail the isShowing test.
     */
    private fun popupShowing(id: Int) = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(id) != null }

    /** Row [pos] of [rv], laid out. */
    private fun row(rv: RecyclerView, pos: Int): View {
        // The lookup runs inside the waitFor lambda, so the result is carried out in this
        // variable.
        var found: View? = null
        // Retries because the adapter's data often arrives after the screen starts. Each try
        // forces a fresh measure and layout so rows that arrived since the last try get view
        // holders.
        waitFor {
            // Robolectric does not lay the list out on its own. An exact 1080 × 1920 frame makes
            // the RecyclerView bind just the rows that fit, so pos must lie in the first
            // screenful.
            val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
            rv.measure(spec, View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
            // Returns null until the adapter has an item at pos and that row has been bound by the
            // layout above.
            found = rv.findViewHolderForAdapterPosition(pos)?.itemView
            found != null
        }
        // Safe to force here: waitFor only returns after the lambda saw a non-null view.
        return found!!
    }

    /** The view of the screen's [F] page (a page of a page too). */
    private inline fun <reified F : Fragment> AppCompatActivity.page(): View =
        fragments(supportFragmentManager.fragments).filterIsInstance<F>().first().requireView()

    /**
     * Flattens the fragment tree depth-first: the given fragments first, then every child
     * manager's fragments, recursively. That lets page() find a pager page nested inside another
     * fragment.
     */
    private fun fragments(list: List<Fragment>): List<Fragment> = list + list.flatMap { fragments(it.childFragmentManager.fragments) }

    /**
     * Fails fast on a missing id and returns the shown text as a plain String for assertEquals.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    /** The value a ProfileItemView row of the editor shows. */
    private fun item(editor: Activity, id: Int) = text(editor.v<ProfileItemView>(id), R.id.content)

    /**
     * Switches tabs by clicking the tab strip's row [index]. In d1, index 2 moves the pager to its
     * third page.
     */
    private fun tab(mine: Activity, index: Int) = row(mine.v(R.id.view_recycler), index).performClick()

    // ------------------------------------------------------------------ the backend

    private fun token() = FileConfig.get().getString(Constants.TOKEN_DATA, "")

    /**
     * Reads my user record straight from the backend with the stored token. Tests use it to check
     * what was saved, independent of what the app cached.
     */
    private fun me() = backend("GET", "/api/auth/user", token()) as JSONObject

    /** Another user, signed in on the backend only: its id and token. */
    private fun other(code: String): Pair<Long, String> {
        // The third-party login endpoint answers with the new user's token string. That user is
        // never loaded into LoginManager, so the app stays signed in as the test's own user.
        val token = backend("GET", "/public/third-party/oauth/wechat-open/login?code=$code&deviceType=Android") as String
        // A second call with that token reads the user's id, which tests need for follow and block
        // URLs.
        return (backend("GET", "/api/auth/user", token) as JSONObject).getLong("id") to token
    }

    /** A picture post of [token]'s user in the default circle. */
    private fun post(token: String, text: String): Long {
        // The `true` argument makes fastjson keep keys in insertion order.
        val body = JSONObject(true)
        // Posts always go to circle 9; h6 joins that same circle so its feed shows the post.
        body["type"] = "PIC"; body["content"] = text; body["circleId"] = 9
        // The single attachment points at a file URL on the test server, with ratio "1".
        body["attachments"] = listOf(mapOf("attachmentUrl" to TestBackend.server.root() + "/public/third-party/files/none.png", "ratio" to "1"))
        // The backend answers with the new post's id as text, which is parsed to a Long for the
        // later content() checks.
        return (backend("POST", "/api/auth/contents", token, body.toJSONString()) as String).toLong()
    }

    /**
     * The nullable cast allows a null answer; d2 relies on it to prove a deleted post is gone.
     */
    private fun content(id: Long) = backend("GET", "/public/contents/$id", token()) as JSONObject?

    /** Saves one field of my profile through the app's own request (the tests' backend calls have no PATCH). */
    private fun edit(key: String, value: String) {
        // Set from the callback's onResponse. waitFor then polls it so the next edit starts only
        // after this one answered.
        var done = false
        // Goes through the same request class as the editor screens, so the backend sees exactly
        // the call the app would make.
        UserRequest.editAuthUserNew(key, value, object : DialogCallback<AuthUserResponse>(null, false) {
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) { done = true }
        })
        waitFor { done }
    }

    /** A real PNG file on the device, as the photo picker would hand it. */
    private fun png(name: String): File = File(RuntimeEnvironment.getApplication().cacheDir, name).also {
        // Writes a 12 × 8 RGB image. choose() reports the same width and height, and d6 compares
        // the uploaded bytes with this file's bytes.
        ImageIO.write(BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /** Taps [open] until the photo picker starts (the library drops taps closer than 800 ms); returns its intent. */
    private fun picker(from: Activity, open: () -> Unit): Intent {
        // Filled inside the waitFor lambda; the final `!!` is safe because the wait only ends once
        // it is non-null.
        var intent: Intent? = null
        // Five seconds of retries at about 150 ms apart spans the 800 ms window many times over.
        waitFor(5_000) {
            open()
            shadowOf(Looper.getMainLooper()).idle()
            // Reads and consumes the intent, so the picker's start is no longer waiting in the
            // queue when the test continues.
            intent = shadowOf(from).nextStartedActivity
            // Sleeps only after a dropped tap, so the next try falls outside the library's window.
            if (intent == null) Thread.sleep(150)
            intent != null
        }
        return intent!!
    }

    /** What the picker's own screen does on "done": the chosen (compressed) photo goes to the listener it holds. */
    private fun choose(file: File) {
        // PictureSelectionConfig.listener is static and set when the picker is opened. Call
        // picker() first, or this listener is not the one the current screen set.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply {
            // path, realPath and compressPath all point at the same file and isCompressed is true,
            // so every path the result handler may read leads to the PNG.
            path = file.path; realPath = file.path; compressPath = file.path; isCompressed = true; mimeType = "image/png"
            // size is taken from the file just written, so it matches the real length.
            width = 12; height = 8; size = file.length()
        }))
    }

    /** Logs in as [code], opens my profile and, from its edit button, the editor. */
    private fun openEditor(code: String): Pair<MineActivity, EditProfileActivity> {
        // With no nickname set, the header shows the login code, which d10 also asserts as the
        // starting nickname.
        login(code)
        val mine = start(MineActivity::class.java)
        // Waits for the profile's own user fetch to fill the header before clicking, so the editor
        // opens with fresh data.
        waitFor { text(mine.window.decorView, R.id.user_name) == code }
        mine.v<View>(R.id.edit_btn).performClick()
        // Returns the profile screen too, so tests can check that edits reach its header after the
        // editor saves.
        return mine to next(mine, EditProfileActivity::class.java)
    }

    /** Logs in as [code] and opens the settings from my profile. */
    private fun openSettings(code: String): SettingActivity {
        // Unlike openEditor, this does not wait for the profile's user fetch before opening the
        // settings.
        login(code)
        val mine = start(MineActivity::class.java)
        // Uses the profile screen's settings button, so next() checks that this button starts
        // SettingActivity.
        mine.v<View>(R.id.setting_btn).performClick()
        return next(mine, SettingActivity::class.java)
    }

    // ------------------------------------------------------------------ D1-D4: my profile

    @Test
    fun d1_myProfileFromTheMeTabShowsMyDataAndItsThreeTabs() {
        // Fields are saved through edit() before any screen exists, so the profile must show them
        // from its own fetch. A second user's follow makes the fan count 1 while my follow count
        // stays 0.
        val user = login("j10-d1")
        edit("sign", "早睡早起"); edit("gender", "F"); edit("birthday", "1990-03-21")
        edit("region", "上海"); edit("industry", "金融")
        val (_, fan) = other("j10-d1-fan")
        backend("POST", "/api/auth/user/${user.id}/follow", fan)

        val main = start(MainActivity::class.java)
        main.v<View>(R.id.navigation_btn_me).performClick()
        val mine = next(main, MineActivity::class.java)
        // Waiting on the fan count, which comes only from the backend, proves the fetch answered
        // before the other fields are read.
        waitFor { mine.v<TextView>(R.id.fans).text.toString() == "1" }
        assertEquals("j10-d1", mine.v<TextView>(R.id.user_name).text.toString())
        assertEquals("早睡早起", mine.v<TextView>(R.id.introduction).text.toString())
        assertEquals("0", mine.v<TextView>(R.id.follow).text.toString())
        assertEquals(View.VISIBLE, mine.v<View>(R.id.sex_layout).visibility)
        // Gender "F" is shown with the R.drawable.nv image; d8 checks "M" against R.drawable.nan.
        assertEquals(R.drawable.nv, shadowOf(mine.v<ImageView>(R.id.sex).drawable).createdFromResId)
        assertEquals("上海", mine.v<TextView>(R.id.region).text.toString())
        assertEquals("金融", mine.v<TextView>(R.id.industry).text.toString())
        // 21 March is the first day of Aries in the usual table, so this checks the lower edge of
        // the sign derived from the birthday.
        assertEquals("白羊座", mine.v<TextView>(R.id.constellation).text.toString())
        assertEquals(View.VISIBLE, mine.v<View>(R.id.constellation).visibility)

        val pager = mine.v<NoScrollViewPager>(R.id.container)
        // Exactly three pages: my posts, my collections and my circles. tab(2) and tab(1) then
        // show that tab clicks move the pager.
        assertEquals(3, pager.adapter!!.count)
        tab(mine, 2)
        assertEquals(2, pager.currentItem)
        tab(mine, 1)
        assertEquals(1, pager.currentItem)
    }

    /**
     * Walks one post card of mine through every action. The intents started by comment and photo
     * are only read, never started, and the backend's isLike and isFavourite fields confirm the
     * like and collect.
     */
    @Test
    fun d2_myPostsLikeCommentPhotoShareCollectReportAndDelete() {
        val user = login("j10-d2")
        val id = post(token(), "我的第一条")
        val mine = start(MineActivity::class.java)
        val rv = mine.page<MyPublishFragment>().findViewById<RecyclerView>(R.id.recycler_view)
        val card = row(rv, 0)
        assertEquals("j10-d2", text(card, R.id.user_name_tv))

        card.findViewById<View>(R.id.like_layout).performClick()
        waitFor { text(card, R.id.like_count_tv) == "1" }
        // isLike is read with my own token, so "YES" means this user's like was saved.
        assertEquals("YES", content(id)!!.getString("isLike"))

        card.findViewById<View>(R.id.comment_layout).performClick()
        val detail = shadowOf(mine).nextStartedActivity
        assertEquals(DetailsInsideActivity::class.java.name, detail.component!!.className)
        assertEquals("$id", detail.getStringExtra("id"))
        // The comment button opens the detail screen with isComment set, as a serialized Boolean.
        assertEquals(true, detail.getSerializableExtra("isComment"))

        // Tapping the first image of the card's own picture list opens the photo screen with the
        // whole post as its data.
        row(card.findViewById(R.id.img_rv), 0).performClick()
        val photo = shadowOf(mine).nextStartedActivity
        assertEquals(PhotoInsideActivity::class.java.name, photo.component!!.className)
        assertEquals(id, (photo.getSerializableExtra("data") as PublicContents).id)

        card.findViewById<View>(R.id.share_iv).performClick()
        assertTrue(popupShowing(R.id.WXShare))
        // The share popup is closed so that the later popup() lookups find the more-menu rather
        // than this one.
        popup<View>(R.id.cancelView).performClick()

        card.findViewById<View>(R.id.more).performClick()
        popup<View>(R.id.collection).performClick()
        // Waits on the adapter's own item, which the popup's callback updates once the collect
        // request answers.
        waitFor { (rv.adapter as MyPublishAdapter).getItem(0)?.favourite == "YES" }
        assertEquals("YES", content(id)!!.getString("isFavourite"))

        card.findViewById<View>(R.id.more).performClick()
        // Reopening the menu after collecting shows the collect entry as its undo, so the entry's
        // label follows the item's favourite state.
        assertEquals("取消收藏", popup<TextView>(R.id.collection).text.toString())
        popup<View>(R.id.report).performClick()
        val report = shadowOf(mine).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        // The report screen receives the author's user id as targetId, not the post id; here the
        // author is me.
        assertEquals("${user.id}", report.getStringExtra("targetId"))

        card.findViewById<View>(R.id.more).performClick()
        popup<View>(R.id.delete).performClick()
        // Deleting removes the row from the adapter once the request answers. With no rows left,
        // the list's empty view is shown.
        waitFor { rv.adapter!!.itemCount == 0 }
        assertNull(content(id))
        assertEquals(View.VISIBLE, mine.page<MyPublishFragment>().findViewById<View>(R.id.noData).visibility)
    }

    /**
     * The post belongs to another user and is collected through the app's own request before the
     * screen opens. Uncollecting from the collections tab must clear the row, the post's flag and
     * my favourites list.
     */
    @Test
    fun d3_uncollectingInMyCollectionsRemovesTheRow() {
        val (_, author) = other("j10-d3-author")
        val id = post(author, "值得收藏")
        login("j10-d3")
        var done = false
        UserRequest.addToFavourite("$id", object : DialogCallback<PublicContents>(null, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) { done = true }
        })
        waitFor { done }

        val mine = start(MineActivity::class.java)
        tab(mine, 1)
        val rv = mine.page<MyCollectionFragment>().findViewById<RecyclerView>(R.id.recycler_view)
        val card = row(rv, 0)
        assertEquals("j10-d3-author", text(card, R.id.name))
        card.findViewById<View>(R.id.more).performClick()
        assertEquals("取消收藏", popup<TextView>(R.id.collection).text.toString())
        popup<View>(R.id.collection).performClick()
        // Removal empties the adapter; an item count of 0 is also what makes the noData view
        // visible below.
        waitFor { rv.adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, mine.page<MyCollectionFragment>().findViewById<View>(R.id.noData).visibility)
        assertEquals("NO", content(id)!!.getString("isFavourite"))
        // The backend's own favourites list has no records left, so the removal was not just local
        // to the screen.
        assertEquals(0, (backend("GET", "/api/auth/user/favourites", token()) as JSONObject).getJSONArray("records").size)
    }

    /**
     * Two circles are joined directly on the backend. The swipe menu of the newest one must open
     * the publish screen with that circle chosen, then quit it so only the first circle remains.
     */
    @Test
    fun d4_myCirclesSwipeMenuPublishesIntoOrQuitsACircle() {
        login("j10-d4")
        // Takes the first two public circles from page 1, with two per page.
        val circles = (backend("GET", "/public/circles?pageSize=2&pageNo=1") as JSONObject).getJSONArray("records")
        val first = circles.getJSONObject(0).getLong("id")
        val second = circles.getJSONObject(1).getLong("id")
        backend("POST", "/api/auth/user/circles/$first", token())
        backend("POST", "/api/auth/user/circles/$second", token()) // newest first: row 0

        val mine = start(MineActivity::class.java)
        tab(mine, 2)
        val rv = mine.page<MyCircleFragment>().findViewById<RecyclerView>(R.id.swipe_recycler)
        val card = row(rv, 0)
        // Row 0 shows the second circle, confirming the list is ordered newest join first.
        assertEquals(circles.getJSONObject(1).getString("name"), text(card, R.id.circle_name))
        card.findViewById<View>(R.id.img).performClick()
        // The test taps the image first, then picks the SwipeMenuView with exactly two buttons
        // among all the card's views. Child 0 publishes and child 1 quits, as the checks below
        // show.
        val menu = descendants(card).filterIsInstance<SwipeMenuView>().first { it.childCount == 2 }

        menu.getChildAt(0).performClick()
        val publish = shadowOf(mine).nextStartedActivity
        assertEquals(PublishActivity::class.java.name, publish.component!!.className)
        // The publish screen receives the circle as a serialized AuthUserCirclesResponse whose id
        // is the row's circle.
        assertEquals(second, (publish.getSerializableExtra("ChooseCircles") as AuthUserCirclesResponse).id)

        menu.getChildAt(1).performClick()
        popup<View>(R.id.quitCircle).performClick()
        // From two rows, quitting one leaves 1.
        waitFor { rv.adapter!!.itemCount == 1 }
        val mineNow = (backend("GET", "/api/auth/user/circles?pageSize=9999&pageNo=1", token()) as JSONObject).getJSONArray("records")
        // The backend list, read with a page size large enough to hold every membership, must
        // contain only the first circle.
        assertEquals(listOf(first), mineNow.map { (it as JSONObject).getLong("id") })
    }

    /**
     * Pre-order list of [v] and every view under it. A plain View contributes only itself.
     */
    private fun descendants(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

    // ------------------------------------------------------------------ D5-D13: editing my profile

    @Test
    fun d5_theEditorShowsMyCachedProfile() {
        // Every field is saved before the editor opens, so its rows must come from the profile the
        // app fetched and cached. Gender "M" is shown as its label, not as the stored letter.
        login("j10-d5")
        edit("sign", "签名"); edit("gender", "M"); edit("birthday", "2000-12-25"); edit("region", "北京"); edit("industry", "教育")
        val (_, editor) = openEditor("j10-d5")
        assertEquals("j10-d5", item(editor, R.id.nickname))
        assertEquals("签名", item(editor, R.id.autograph))
        assertEquals("男", item(editor, R.id.gender))
        assertEquals("2000-12-25", item(editor, R.id.birthday))
        assertEquals("北京", item(editor, R.id.region))
        assertEquals("教育", item(editor, R.id.industry))
    }

    @Test
    fun d6_avatarFromTheAlbumIsUploadedSavedAndShown() {
        // Photo flow: tapping the avatar opens a popup whose album entry starts the picker.
        // choose() then hands back the PNG, which is uploaded, and the returned URL is saved as my
        // avatar.
        val (mine, editor) = openEditor("j10-d6")
        val photo = png("avatar.png")
        val intent = picker(editor) {
            editor.v<View>(R.id.user_icon).performClick()
            popup<View>(R.id.edit_album).performClick()
        }
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name, intent.component!!.className)
        choose(photo)
        // LoginManager's cached avatar is filled only after both the upload and the profile save
        // have answered.
        waitFor { LoginManager.getInstance().user.avatar != null }
        val url = me().getString("avatar")
        assertEquals(url, LoginManager.getInstance().user.avatar)
        assertTrue(url.endsWith(".png"))
        // Downloading the saved URL must give back the exact bytes of the PNG that was picked, so
        // the upload kept the file unchanged.
        assertArrayEquals(photo.readBytes(), URL(url).readBytes())
        // The editor's loading view is hidden again once the save finishes.
        assertEquals(View.GONE, editor.v<View>(R.id.loading).visibility)
        // The profile screen, still open behind the editor, picks up the new avatar and loads an
        // image into its header.
        waitFor { mine.v<ImageView>(R.id.user_icon).drawable != null }
    }

    @Test
    fun d7_backgroundFromTheAlbumIsSavedAndShown() {
        val (mine, editor) = openEditor("j10-d7")
        // The background button starts the picker directly, with no album popup in between as the
        // avatar has.
        picker(editor) { editor.v<View>(R.id.change_background).performClick() }
        choose(png("bg.png"))
        // The cached user's bg is set only after the save answers; its value must equal the
        // backend's.
        waitFor { LoginManager.getInstance().user.bg != null }
        assertEquals(me().getString("bg"), LoginManager.getInstance().user.bg)
        waitFor { mine.v<ImageView>(R.id.mine_top_bg).drawable != null }
    }

    @Test
    fun d8_genderFromThePopup() {
        // A new user has no gender, so the row reads the "secret" label and the header hides the
        // gender badge until a gender is chosen.
        val (mine, editor) = openEditor("j10-d8")
        assertEquals("保密", item(editor, R.id.gender))
        assertEquals(View.GONE, mine.v<View>(R.id.sex_layout).visibility)
        editor.v<View>(R.id.gender).performClick()
        popup<View>(R.id.edit_nan).performClick()
        // Waits on the editor row, which updates only after the save answers; the backend then
        // holds the letter "M".
        waitFor { item(editor, R.id.gender) == "男" }
        assertEquals("M", me().getString("gender"))
        assertEquals(View.VISIBLE, mine.v<View>(R.id.sex_layout).visibility)
        // Choosing a gender reveals the header's badge with the male image, matching the F→nv
        // mapping checked in d1.
        assertEquals(R.drawable.nan, shadowOf(mine.v<ImageView>(R.id.sex).drawable).createdFromResId)
    }

    @Test
    fun d9_birthdayFromTheDatePicker() {
        val (mine, editor) = openEditor("j10-d9")
        editor.v<View>(R.id.birthday).performClick()
        // The birthday row opens a platform DatePickerDialog. updateDate picks the date without
        // touching its spinner views.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months start at 0, so AUGUST is 7, while the saved text uses 08.
        picker.updateDate(1995, Calendar.AUGUST, 23)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { item(editor, R.id.birthday) == "1995-08-23" }
        assertEquals("1995-08-23", me().getString("birthday"))
        // 23 August is the first day of Virgo in the usual table, so the profile header re-derives
        // the sign from the new birthday.
        assertEquals("处女座", mine.v<TextView>(R.id.constellation).text.toString())
    }

    @Test
    fun d10_nicknameWithinItsLimitIsSavedAnEmptyOneCannotBeAndABlankOneIsRefused() {
        // An empty nickname disables save. A blank one can still be submitted, but the backend
        // refuses it and the screen stays open. A valid name closes the screen and reaches the
        // backend, the editor row and the profile header.
        val (mine, editor) = openEditor("j10-d10")
        editor.v<View>(R.id.nickname).performClick()
        val screen = next(editor, EditNickNameActivity::class.java)
        val input = screen.v<EditText>(R.id.content)
        val save = screen.v<TextView>(R.id.right_btn)
        assertEquals("j10-d10", input.text.toString())

        input.setText("")
        assertFalse(save.isEnabled)
        // 32 units: wide characters count two, so 40 of them are cut to 16 and no more can be typed.
        input.setText("长".repeat(40))
        assertEquals("长".repeat(16), input.text.toString())
        // The counter shows the units used, 16 wide characters × 2 = 32, not the number of
        // characters.
        assertEquals("32", screen.v<TextView>(R.id.text_count).text.toString())
        input.text.append("a")
        assertEquals("长".repeat(16), input.text.toString())

        input.setText("   ")
        assertTrue(save.isEnabled)
        save.performClick()
        answered()
        // The refused save answered with its dialog closed, yet the screen did not finish, and the
        // stored nickname is unchanged.
        assertFalse(screen.isFinishing)
        assertEquals("j10-d10", me().getString("nickName"))

        input.setText("新的名字")
        save.performClick()
        // A valid name finishes the screen only after the save answers.
        waitFor { screen.isFinishing }
        assertEquals("新的名字", me().getString("nickName"))
        assertEquals("新的名字", item(editor, R.id.nickname))
        assertEquals("新的名字", mine.v<TextView>(R.id.user_name).text.toString())
    }

    @Test
    fun d11_signatureWithinItsLimitIsSavedAndAnEmptyOneCannotBe() {
        // A new user has no signature, so the field starts empty and save starts disabled.
        val (mine, editor) = openEditor("j10-d11")
        editor.v<View>(R.id.autograph).performClick()
        val screen = next(editor, EditSignActivity::class.java)
        val input = screen.v<EditText>(R.id.content)
        val save = screen.v<TextView>(R.id.right_btn)
        assertEquals("", input.text.toString())
        assertFalse(save.isEnabled)

        input.setText("签".repeat(50))
        // The limit is 80 units: 50 wide characters are cut to 40, and 40 × 2 = 80 is shown.
        assertEquals("签".repeat(40), input.text.toString())
        assertEquals("80", screen.v<TextView>(R.id.text_count).text.toString())
        input.setText("")
        assertFalse(save.isEnabled)

        input.setText("热爱生活 every day")
        save.performClick()
        waitFor { screen.isFinishing }
        // Mixed wide and ASCII text with spaces is saved unchanged.
        assertEquals("热爱生活 every day", me().getString("sign"))
        assertEquals("热爱生活 every day", item(editor, R.id.autograph))
        assertEquals("热爱生活 every day", mine.v<TextView>(R.id.introduction).text.toString())
    }

    @Test
    fun d12_regionFromItsDictionary() {
        val (mine, editor) = openEditor("j10-d12")
        editor.v<View>(R.id.region).performClick()
        val screen = next(editor, EditRegionActivity::class.java)
        // Row 1 of the region list is the one used; its name is read before clicking it.
        val rv = screen.v<RecyclerView>(R.id.recycler)
        val shanghai = row(rv, 1)
        assertEquals("上海", text(shanghai, R.id.name))
        // The latest dialog at this point is kept so the check below can tell whether saving with
        // nothing chosen opened a new one.
        val loading = ShadowDialog.getLatestDialog()
        screen.v<View>(R.id.right_btn).performClick() // nothing chosen yet: nothing is sent
        waitFor { true }
        // Still the same dialog, so no save request went out.
        assertSame(loading, ShadowDialog.getLatestDialog())
        assertFalse(screen.isFinishing)
        shanghai.performClick()
        screen.v<View>(R.id.right_btn).performClick()
        waitFor { screen.isFinishing }
        assertEquals("上海", me().getString("region"))
        assertEquals("上海", item(editor, R.id.region))
        assertEquals("上海", mine.v<TextView>(R.id.region).text.toString())
    }

    @Test
    fun d13_industryFromItsDictionary() {
        val (mine, editor) = openEditor("j10-d13")
        editor.v<View>(R.id.industry).performClick()
        val screen = next(editor, EditIndustryActivity::class.java)
        // Row 1 of the industry list is the entry whose title is checked below.
        val finance = row(screen.v(R.id.recycler), 1)
        assertEquals("金融/银行", text(finance, R.id.name)) // the title is shown, the text is saved
        finance.performClick()
        screen.v<View>(R.id.right_btn).performClick()
        waitFor { screen.isFinishing }
        // The backend and both screens hold the saved text, which differs from the title shown in
        // the list.
        assertEquals("金融", me().getString("industry"))
        assertEquals("金融", item(editor, R.id.industry))
        assertEquals("金融", mine.v<TextView>(R.id.industry).text.toString())
    }

    /**
     * Rebinding a row after a like must keep the count the like produced rather than reset it.
     */
    @Test
    fun d2_aLikedPostOfMineKeepsItsCountWhenItsRowIsBoundAgain() {
        login("j10-d2b")
        post(token(), "再绑一次")
        val mine = start(MineActivity::class.java)
        val rv = mine.page<MyPublishFragment>().findViewById<RecyclerView>(R.id.recycler_view)
        // row() is called again for each lookup because rebinding may attach a different view to
        // position 0.
        row(rv, 0).findViewById<View>(R.id.like_layout).performClick()
        waitFor { text(row(rv, 0), R.id.like_count_tv) == "1" }
        rv.adapter!!.notifyItemChanged(0) // bound again, as after scrolling away and back
        // row() lays the list out again, which runs the rebind that notifyItemChanged requested.
        assertEquals("1", text(row(rv, 0), R.id.like_count_tv))
    }

    @Test
    fun d14_fieldsClearedElsewhereGoFromMyHeaderAtMyNextEdit() {
        // Region and industry are set, then cleared behind the app's back while the editor is
        // open. The next save from the editor must refresh the profile header so both fields
        // disappear.
        login("j10-d14")
        edit("region", "上海"); edit("industry", "金融")
        val (mine, editor) = openEditor("j10-d14")
        // Checked before clearing, so the later GONE really comes from the refresh.
        assertEquals(View.VISIBLE, mine.v<View>(R.id.region).visibility)
        edit("region", ""); edit("industry", "") // cleared on another phone

        editor.v<View>(R.id.autograph).performClick()
        val screen = next(editor, EditSignActivity::class.java)
        screen.v<EditText>(R.id.content).setText("新签名")
        screen.v<View>(R.id.right_btn).performClick()
        waitFor { screen.isFinishing }
        assertEquals(View.GONE, mine.v<View>(R.id.region).visibility)
        assertEquals(View.GONE, mine.v<View>(R.id.industry).visibility)
    }

    // ------------------------------------------------------------------ H1-H7: settings

    private fun switch(screen: Activity, id: Int) {
        // The row itself is not clickable for this; only its switch_img child toggles the setting.
        // Each toggle sends a request with a loading dialog, and answered() waits for it.
        screen.v<View>(id).findViewById<View>(R.id.switch_img)!!.performClick()
        answered()
    }

    /**
     * extField5 holds a JSON document stored as a string, so it is parsed before its privacy
     * section is read.
     */
    private fun privacy() = JSONObject.parseObject(me().getString("extField5")).getJSONObject("privacy")

    @Test
    fun h1_privacySwitchesAreSavedInExtField5() {
        // Three switches are turned on; each tap flips a default of NO to YES. notShowCircles is
        // never touched and must stay NO.
        val settings = openSettings("j10-h1")
        settings.v<View>(R.id.privacy_settings).performClick()
        val screen = next(settings, PrivacySettingsActivity::class.java)
        switch(screen, R.id.no_let_people_search_for_me)
        switch(screen, R.id.hide_my_posts_from_nearby_pages)
        switch(screen, R.id.only_those_i_care_about_are_allowed_to_write_to_me)

        val saved = privacy()
        assertEquals(listOf("NO", "YES", "YES", "YES"),
            listOf("notShowCircles", "notShowInSearch", "hideContentNearby", "followerWhisperOnly").map { saved.getString(it) })
        // The cached user's parsed extFiledClass is updated too, not just the backend.
        assertEquals("YES", LoginManager.getInstance().user.extFiledClass.privacy.followerWhisperOnly)

        // Opened again, the screen shows the saved switches; turning one off is saved too.
        val again = start(PrivacySettingsActivity::class.java)
        val img = again.v<View>(R.id.no_let_people_search_for_me).findViewById<ImageView>(R.id.switch_img)!!
        // The switch image is chosen from the saved value: switch_on for YES.
        assertEquals(R.drawable.switch_on, shadowOf(img.drawable).createdFromResId)
        switch(again, R.id.no_let_people_search_for_me)
        assertEquals("NO", privacy().getString("notShowInSearch"))
        // Turning one switch off leaves the other saved values as they were.
        assertEquals("YES", privacy().getString("hideContentNearby"))
    }

    @Test
    fun h2_pushSwitchesAreSavedInExtField5() {
        // Both switches toggled here start on, so a tap saves NO. The untouched values, the master
        // switch and likeOrFavourite, stay YES.
        val settings = openSettings("j10-h2")
        settings.v<View>(R.id.push_setting).performClick()
        val screen = next(settings, PushNotificationSettingsActivity::class.java)
        switch(screen, R.id.news_new_concerns)
        switch(screen, R.id.setting_private_letter_dialogue)
        val push = JSONObject.parseObject(me().getString("extField5")).getJSONObject("push")
        assertEquals("YES", push.getString("switch"))
        assertEquals("NO", push.getJSONObject("interactivity").getString("follow"))
        assertEquals("YES", push.getJSONObject("interactivity").getString("likeOrFavourite"))
        assertEquals("NO", push.getJSONObject("conversation").getString("whisper"))
        assertEquals("NO", LoginManager.getInstance().user.extFiledClass.push.conversation.whisper)
    }

    @Test
    fun h3_blockedUsersAreListedAndCanBeUnblocked() {
        // The other user is blocked directly on the backend after the settings screen opened, so
        // the block list screen must load it fresh when it starts.
        val (otherId, _) = other("j10-h3-other")
        val settings = openSettings("j10-h3")
        backend("POST", "/api/auth/user/$otherId/block", token())
        settings.v<View>(R.id.shield_list).performClick()
        val screen = next(settings, ShieldActivity::class.java)
        val blocked = row(screen.v(R.id.recycler_view), 0)
        assertEquals("j10-h3-other", text(blocked, R.id.userNameTv))
        blocked.performClick()
        // Tapping a blocked user opens a confirm popup; its determine button sends the unblock
        // request.
        popup<View>(R.id.determine).performClick()
        waitFor { screen.v<View>(R.id.noData).visibility == View.VISIBLE }
        assertEquals(0, (backend("GET", "/api/auth/user/block-list", token()) as JSONObject).getJSONArray("records").size)
        // Both the block list and the other user's public record, read with my token, show the
        // block lifted.
        assertEquals("NO", (backend("GET", "/public/user/$otherId", token()) as JSONObject).getString("blocked"))
    }

    @Test
    fun h4_clearCacheAsksThenEmptiesTheCacheAndToasts() {
        val settings = openSettings("j10-h4")
        // A file in the image disk cache folder under cacheDir serves as cached data; its parent
        // folders are created first.
        val cached = File(settings.cacheDir, "image_manager_disk_cache/h4.0").apply { parentFile!!.mkdirs(); writeText("h4") }
        settings.v<View>(R.id.clear_cache).performClick()
        // Cancelling the confirm popup must leave the file in place and show no toast.
        popup<View>(R.id.cancelView).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(cached.exists())
        settings.v<View>(R.id.clear_cache).performClick()
        // The confirm button of this popup uses the quitCircle id, the same id as the quit-circle
        // confirm in d4.
        popup<View>(R.id.quitCircle).performClick()
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast())
        assertFalse(cached.exists())
        // The popup is dismissed once clearing is done.
        assertFalse(popupShowing(R.id.quitCircle))
    }

    @Test
    fun h5_serviceAgreementAndPrivacyPolicyOpenInTheWebPage() {
        // Each button must open the web screen with its page URL and title. next() consumes each
        // intent before the next click.
        val settings = openSettings("j10-h5")
        for ((button, url, title) in listOf(
            Triple(R.id.setting_service_agreement, "https://app.example/agreement.html", "服务协议"),
            Triple(R.id.setting_privacy_policy, "https://app.example/privacy.html", "隐私政策"))) {
            settings.v<View>(button).performClick()
            val web = next(settings, WebActivity::class.java)
            assertEquals(url, shadowOf(web.v<WebView>(R.id.webView)).lastLoadedUrl)
            assertEquals(title, web.v<TextView>(R.id.title_tv).text.toString())
        }
    }

    @Test
    fun h6_quitLoginLogsOutForgetsTheTokenAndTheScreensFollow() {
        // Joins circle 9 and posts there so the home feed is not empty. Logout must then finish
        // the profile and settings, clear the stored token and user, and move the home pager from
        // page 0 to page 1.
        login("j10-h6")
        backend("POST", "/api/auth/user/circles/9", token())
        post(token(), "圈子里的帖子")
        val main = start(MainActivity::class.java)
        val feed = main.page<HomeMyCircleFragment>().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { feed.adapter!!.itemCount > 0 }
        val home = main.page<MainHomeFragment>().findViewById<NoScrollViewPager>(R.id.container)
        assertEquals(0, home.currentItem)
        main.v<View>(R.id.navigation_btn_me).performClick()
        val mine = next(main, MineActivity::class.java)
        // The existing comment names what this waits for. Opening the settings before that fetch
        // answered could let its late answer act on a user already logged out.
        waitFor { !Kalle.contain(4) } // the profile's own user fetch has answered
        mine.v<View>(R.id.setting_btn).performClick()
        val settings = next(mine, SettingActivity::class.java)
        assertEquals("j10-h6", settings.v<TextView>(R.id.wx_username).text.toString())

        settings.v<View>(R.id.setting_logout).performClick()
        popup<View>(R.id.quitCircle).performClick()
        waitFor { mine.isFinishing }
        // Logout finishes the whole stack above the main screen: the profile and the settings.
        assertTrue(settings.isFinishing)
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast())
        assertFalse(LoginManager.getInstance().isLogin)
        assertFalse(FileConfig.get().contains(Constants.TOKEN_DATA))
        assertFalse(FileConfig.get().contains(Constants.USER_INFO))
        // The main screen, still alive, reacted to the logout by moving its home pager to page 1.
        assertEquals(1, home.currentItem)

        // Back on the main screen (the finished ones closed), "me" asks to log in instead of opening my profile.
        controllers.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy() }
        // Tapping "me" now starts no screen and shows the login popup instead.
        main.v<View>(R.id.navigation_btn_me).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(popupShowing(R.id.loginWX))
    }

    @Test
    fun h7_contactUs() {
        // The contact screen's text must contain the support address, and its back button must
        // finish it at once.
        val settings = openSettings("j10-h7")
        settings.v<View>(R.id.setting_contact_us).performClick()
        val screen = next(settings, ContactUsActivity::class.java)
        assertTrue(screen.v<TextView>(R.id.contact_us_text).text.contains("service@app.example"))
        screen.v<View>(R.id.back).performClick()
        assertTrue(screen.isFinishing)
    }
}
