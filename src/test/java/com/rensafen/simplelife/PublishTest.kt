/*
 * Robolectric tests drive the publish flow end to end: each one logs a user in, opens
 * PublishActivity (directly or from the main screen's centre button), feeds it media through the
 * picker library's static result listener or a faked camera app, picks a circle or a location on
 * the screens it starts, and then checks both the views and what the backend stored. Every screen
 * is built through open(), so it lands in screens, which closeScreens tears down after each test.
 * A screen that finishes itself is destroyed at once by gone() instead. Screens started by another
 * one are built from the Intent that the starter's shadow recorded, so they receive exactly the
 * extras the caller sent. The media are real files in the app's external directories: solid-colour
 * JPEGs, and a minimal MP4 whose first frame is registered with the shadow metadata retriever.
 */
package com.rensafen.simplelife

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONObject
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.adapter.IndustryAdapter
import com.rensafen.simplelife.home.HomeDiscoverWonderfulFragment
import com.rensafen.simplelife.home.MainHomeFragment
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.publish.ChooseLocationActivity
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.publish.PublishCirclesActivity
import com.rensafen.simplelife.publish.adapter.PublishCirclesAdapter
import com.rensafen.simplelife.publish.widget.drag.helper.FeedImageTouchCallback
import com.rensafen.simplelife.shot.VideoRecordActivity
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_publish.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Locale

/** Publishing a post (jobs C1-C5): PublishActivity and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTest {

    /** The device's geocoder, knowing the name of the place it is asked about. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        /**
         * Answers every reverse lookup with the one configured place, or with an empty list while
         * place is null, whatever coordinates are asked about.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOfNotNull(place)

        companion object {
            // Static, so it outlives a single test; c5 sets it before the screen that looks up the
            // place is opened.
            var place: Address? = null

            // Reporting the geocoder as present lets code that checks Geocoder.isPresent() go on
            // to call getFromLocation.
            @Implementation
            @JvmStatic
            fun isPresent() = true
        }
    }

    /**
     * A getter rather than a stored value, so each read returns the application Robolectric
     * created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by open(), in opening order, so that closeScreens can destroy
     * whatever is still alive.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @After
    fun closeScreens() {
        // Destroys in reverse opening order, so a screen goes before the one that started it;
        // runCatching keeps one failing destroy from skipping the rest or hiding the test's own
        // failure.
        screens.asReversed().forEach { runCatching { it.destroy() } }
        LoginManager.getInstance().logout() // the user in memory outlives the test's application
    }

    /** Lets the next frame come: the lists lay out what their adapters changed. */
    private fun settle() {
        // Advances the paused main looper's clock by 100 ms, which runs delayed posts such as the
        // layout pass that binds changed adapter items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { true }
    }

    /**
     * Builds the activity from the given intent (a default one when null), registers its
     * controller for teardown, and returns it once setup() has driven it to resumed and visible.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent)
        screens.add(controller)
        return controller.setup().get().also { waitFor { true } }
    }

    /** A screen that finished itself goes away, as the system destroys it. */
    private fun gone(screen: Activity) {
        assertTrue(screen.isFinishing)
        // Matches by identity; first() throws if the screen was not opened through open(). The
        // controller is removed so that closeScreens does not destroy it a second time.
        screens.first { it.get() === screen }.also { screens.remove(it) }.pause().stop().destroy()
        settle()
    }

    /**
     * Returns the next intent the given screen started, waiting until there is one.
     */
    private fun started(from: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so a second call on the same screen
        // yields the start after it, or null.
        waitFor { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun token() = FileConfig.get().getString(Constants.TOKEN_DATA, "")

    /**
     * Takes the first record of the logged-in user's contents, so the newest post is expected
     * first; getJSONObject(0) fails when the user has no posts.
     */
    private fun myNewestPost(): JSONObject =
        (backend("GET", "/api/auth/contents", token()) as JSONObject).getJSONArray("records").getJSONObject(0)

    /** A photo in the album: one plain colour, w x h pixels, as a JPEG. */
    private fun photo(name: String, w: Int, h: Int): File {
        // The DCIM folder under the app's external files dir; its parent is created, since nothing
        // has written there yet in a fresh test application.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "$name.jpg").apply { parentFile!!.mkdirs() }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 80, 160)) }
        // Quality 95 JPEG; the uploads in c1 are compared against exactly these bytes.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /** A one-second MP4 (file type, movie header, media data), with [frame] as its first frame. */
    private fun video(file: File, frame: Bitmap): File {
        // An MP4 box: a 4-byte big-endian size that counts its own 8-byte header, the 4-letter
        // type, then the body; "moov" of an 8-byte "mvhd" with a 100-byte body is therefore 116
        // bytes.
        fun box(type: String, body: ByteArray) =
            ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        // 100 bytes in all: 20 for version, times, timescale and duration, 16 for rate, volume and
        // reserved bytes, 36 for the matrix, 28 for pre-defined and the next track id. A duration
        // of 1000 at a timescale of 1000 makes one second.
        val mvhd = ByteBuffer.allocate(100).apply {
            putInt(0); putInt(0); putInt(0); putInt(1000); putInt(1000) // version, times, timescale, duration
            putInt(0x00010000); putShort(0x0100); position(position() + 10) // rate, volume, reserved
            intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach { putInt(it) } // unity matrix
            position(position() + 24); putInt(1) // pre-defined, next track id
        }.array()
        file.parentFile!!.mkdirs()
        // Major brand isom, a 4-byte minor version, then the compatible brands isom and mp41; the
        // mdat body is 4096 filler bytes.
        file.writeBytes(box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()) +
                box("moov", box("mvhd", mvhd)) + box("mdat", ByteArray(4096) { (it % 251).toByte() }))
        // The shadow retriever answers frame requests for this path with the given bitmap, so the
        // cover or frame the app extracts is this picture rather than anything decoded from the
        // file.
        ShadowMediaMetadataRetriever.addFrame(file.absolutePath, 0L, frame)
        return file
    }

    /** What the picker's screen hands back for a file (an image comes back as its compressed path). */
    private fun picked(file: File, mime: String = "image/jpeg") = LocalMedia().apply {
        path = file.absolutePath
        realPath = file.absolutePath
        mimeType = mime
        if (mime.startsWith("image")) {
            isCompressed = true
            compressPath = file.absolutePath
        }
    }

    /** A logged-in user's publish screen, storage and location permitted. */
    private fun openPublish(user: String): PublishActivity {
        TestBackend.server
        shadowOf(app).grantPermissions(*storage, *location)
        login(user)
        return open(PublishActivity::class.java)
    }

    /** Taps the grid's "+" cell, then [item] of the popup that shows once storage is permitted. */
    private fun add(publish: PublishActivity, item: Int) {
        val grid = publish.recycler_view
        // The "+" cell is always the grid's last item, so it sits at itemCount - 1.
        grid.findViewHolderForAdapterPosition(grid.adapter!!.itemCount - 1)!!.itemView
            .findViewById<View>(R.id.publish_item_add).performClick()
        var popup: Dialog? = null
        // Only a dialog that is showing and holds the wanted item counts, so an older dialog left
        // over from an earlier tap is not mistaken for the popup.
        waitFor { popup = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(item) != null }; popup != null }
        popup!!.findViewById<View>(item).performClick()
        waitFor { true }
    }

    /** The album: the picker's own screen starts, and hands the chosen items to the listener the library holds. */
    private fun pickFromAlbum(publish: PublishActivity, items: List<LocalMedia>) {
        Thread.sleep(800) // the library ignores an album opened within 800 ms of the last one (DoubleUtils)
        add(publish, R.id.publish_img_content)
        // The album must be the picker's own screen; that intent is consumed here, so it is not
        // seen again by a later started() call on the same screen.
        assertEquals(PictureSelectorWeChatStyleActivity::class.java.name, started(publish).component!!.className)
        // The chosen items are handed straight to the listener the library keeps in its config, as
        // a fresh ArrayList, standing for a pick made on the picker's screen.
        PictureSelectionConfig.listener.onResult(ArrayList(items))
        settle()
    }

    /**
     * Scrolls first because a view holder exists only for a row that has been laid out; then waits
     * until that row is bound before clicking it.
     */
    private fun RecyclerView.tap(position: Int) {
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** Opens the location screen from the publish screen and chooses the row titled [title]. */
    private fun chooseLocation(publish: PublishActivity, title: String) {
        // The tap starts ChooseLocationActivity; its intent is fed to open() so the location
        // screen gets the extras the publish screen sent.
        publish.location_layout.performClick()
        val screen = open(ChooseLocationActivity::class.java, started(publish))
        val rows = screen.findViewById<RecyclerView>(R.id.recycler)!!
        // The rows load asynchronously, so the list is searched only after the adapter holds at
        // least one.
        waitFor { (rows.adapter?.itemCount ?: 0) > 0 }
        rows.tap((rows.adapter as IndustryAdapter).data.indexOfFirst { it.title == title })
        // The right button confirms the choice, after which the screen finishes itself and gone()
        // checks that.
        screen.findViewById<View>(R.id.right_btn)!!.performClick()
        gone(screen)
    }

    private fun publishAndWait(publish: PublishActivity) {
        publish.publish_btn.performClick()
        // The upload and the publish request may take a while, so up to 30 s is allowed before the
        // screen must be finishing.
        waitFor(30_000) { publish.isFinishing }
        assertEquals("发表成功", toast())
        gone(publish)
    }

    /**
     * One aspect ratio per attachment, in the order the attachments were stored.
     */
    private fun ratios(post: JSONObject) = post.getJSONArray("attachments").map { (it as JSONObject).getDoubleValue("ratio") }

    @Test
    fun c1_photosPublishedFromTheMainScreenAreWatermarkedUploadedAndShownInDiscoverAndTheCircle() {
        TestBackend.server
        shadowOf(app).grantPermissions(*storage, *location)
        // Keeps the returned user, whose nickname names the watermark in the failure message
        // below.
        val user = login("c1-photos")
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_btn_center)!!.performClick()
        // Started from the main screen's centre button, not opened directly, so the route from
        // MainActivity is covered too.
        val publish = open(PublishActivity::class.java, started(main))
        assertEquals("DE小生活", publish.circle_name.text.toString()) // no circle chosen: the default one

        val photos = listOf(photo("c1a", 400, 300), photo("c1b", 300, 400), photo("c1c", 360, 360))
        val originals = photos.map { it.readBytes() }
        pickFromAlbum(publish, photos.map { picked(it) })
        assertEquals(4, publish.recycler_view.adapter!!.itemCount) // three photos and the "+" cell
        publish.et_content.setText("周末的小日子")
        // Six wide characters at 2 units each give 12.
        assertEquals("12", publish.text_count.text.toString()) // a wide char counts 2
        chooseLocation(publish, "上海")
        assertEquals("上海市", publish.location.text.toString())

        publishAndWait(publish)
        val post = myNewestPost()
        assertEquals("PIC", post.getString("type"))
        assertEquals("周末的小日子", post.getString("content"))
        // The default circle stored with the post has id 9, which is also the circle read back at
        // the end.
        assertEquals(9L, post.getLongValue("circleId"))
        assertEquals("上海市", post.getString("locationDesc"))
        assertEquals(31.2304, post.getDoubleValue("latitude"), 1e-6)
        assertEquals(121.4737, post.getDoubleValue("longitude"), 1e-6)
        // The ratios are width over height: 400x300 gives 1.333..., 300x400 gives 0.75, 360x360
        // gives 1.0, in picking order.
        assertEquals(listOf(400 / 300.0, 0.75, 1.0), ratios(post))
        val urls = post.getJSONArray("attachments").map { (it as JSONObject).getString("attachmentUrl") }
        // The cover is the first attachment's URL.
        assertEquals(urls[0], post.getString("coverUrl"))
        urls.forEachIndexed { i, url ->
            assertTrue(url, url.startsWith(TestBackend.server.root() + "/public/third-party/files/image/"))
            val bytes = URL(url).readBytes()
            // The uploaded bytes must differ from the album file, while the size checks below show
            // the photo kept its dimensions.
            assertFalse(bytes.contentEquals(originals[i]))
            val uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val original = BitmapFactory.decodeByteArray(originals[i], 0, originals[i].size)
            assertEquals(original.width, uploaded.width)
            assertEquals(original.height, uploaded.height)
            // the "@nickname" label, white on the blue photo, near the bottom right corner
            val w = uploaded.width
            val h = uploaded.height
            // Counts the pixels in the bottom-right quarter whose red exceeds 150; the photo's
            // blue has red 20, so only the light label can reach that. On a 400x300 photo that
            // scans x 200..399 and y 150..299.
            val light = (w / 2 until w).sumOf { x -> (h / 2 until h).count { y -> Color.red(uploaded.getPixel(x, y)) > 150 } }
            assertTrue("watermark of ${user.nickName} in photo $i", light > 20)
        }

        // the main screen shows its home tab, on the discover page, with the new post
        assertEquals(0, main.main_view_pager.currentItem)
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainHomeFragment>().single()
        // The home fragment's inner pager must show its second page, index 1, which holds
        // HomeDiscoverWonderfulFragment.
        assertEquals(1, home.requireView().findViewById<ViewPager>(R.id.container).currentItem)
        val discover = home.childFragmentManager.fragments.filterIsInstance<HomeDiscoverWonderfulFragment>().single()
        // Polls until the discover list has loaded an item with the new post's id.
        waitFor { discover.mAdapter?.data?.any { it.id == post.getLong("id") } == true }
        // and the circle holds it
        val circle = backend("GET", "/public/circles/9/contents?scope=all&pageNo=1&pageSize=100") as JSONObject
        assertTrue(circle.getJSONArray("records").any { (it as JSONObject).getLong("id") == post.getLong("id") })
    }

    @Test
    fun c2_recordedVideoIsUploadedWithItsCoverAndAnAlbumVideoGetsItsFirstFrame() {
        val publish = openPublish("c2-video")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A camera activity is declared and given a filter for ACTION_VIDEO_CAPTURE, so the
        // capture intent resolves to an app the package manager knows.
        val camera = ComponentName("com.example.camera", "com.example.camera.VideoCapture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        add(publish, R.id.publish_video_content)
        val recorder = open(VideoRecordActivity::class.java, started(publish))
        // The recorder launches the capture as soon as it opens; the intent it started for a
        // result is read back here.
        val capture = shadowOf(recorder).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.action)
        // the camera app records into the file it was given, and answers OK
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The clip is written under the recorder's external cache dir (its cache dir when that is
        // null), in "record", with the last segment of the output URI as its name, standing for
        // what the camera would have recorded there.
        val clip = video(File(recorder.externalCacheDir ?: recorder.cacheDir, "record/" + output.lastPathSegment),
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        // Delivers RESULT_OK to the recorder's onActivityResult for that intent, with an empty
        // data intent.
        shadowOf(recorder).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        gone(recorder)
        // A video fills the grid by itself: once it is added, no "+" cell remains.
        assertEquals(1, publish.recycler_view.adapter!!.itemCount) // the video alone, no "+" cell
        assertEquals(View.VISIBLE, publish.recycler_view.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.publish_item_video).visibility)

        publish.et_content.setText("a clip")
        chooseLocation(publish, "杭州")
        publishAndWait(publish)
        val post = myNewestPost()
        assertEquals("VID", post.getString("type"))
        assertEquals("杭州市", post.getString("locationDesc"))
        val videoUrl = post.getString("videoUrl")
        assertTrue(videoUrl, videoUrl.startsWith(TestBackend.server.root() + "/public/third-party/files/vod/") && videoUrl.endsWith(".mp4"))
        // The uploaded video is byte for byte the recorded file.
        assertTrue(URL(videoUrl).readBytes().contentEquals(clip.readBytes()))
        val cover = URL(post.getString("coverUrl")).readBytes()
        // 320 is the width of the frame registered for the clip, so the cover was made from that
        // frame.
        assertEquals(320, BitmapFactory.decodeByteArray(cover, 0, cover.size).width)

        // one video from the album: its first frame becomes the cover, and nothing more can be added
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val again = open(PublishActivity::class.java)
        val albumClip = video(File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "trip.mp4"),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        pickFromAlbum(again, listOf(picked(albumClip, "video/mp4")))
        assertEquals(1, again.recycler_view.adapter!!.itemCount)
        // Frames are saved in "framePicture"; the newest by modification time is the one just
        // made, and its width 200 matches the album clip's frame.
        val frames = File(Environment.getExternalStorageDirectory(), "framePicture").listFiles()!!
        assertEquals(200, BitmapFactory.decodeFile(frames.maxByOrNull { it.lastModified() }!!.path).width)
    }

    @Test
    fun c3_draggingReordersThePhotosAndDroppingOneOnTheDeleteStripRemovesIt() {
        val publish = openPublish("c3-drag")
        val landscape = photo("c3a", 400, 300)
        val portrait = photo("c3b", 300, 400)
        val square = photo("c3c", 360, 360)
        pickFromAlbum(publish, listOf(landscape, portrait, square).map { picked(it) })
        val grid = publish.recycler_view
        // ItemTouchHelper registers itself as the grid's first item decoration. Its private
        // mCallback is read by reflection, so that drags can be driven through the callback
        // without synthetic touch events.
        val helper = grid.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as FeedImageTouchCallback
        fun cell(i: Int) = grid.findViewHolderForAdapterPosition(i)!!
        // Zero movement flags mean the "+" cell can be neither dragged nor swiped.
        assertEquals(0, callback.getMovementFlags(grid, cell(3))) // the "+" cell stays put

        // long-press the first photo, drag it over the third, let go
        val first = cell(0)
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG)
        // Starting a drag reveals the delete strip.
        assertEquals(View.VISIBLE, publish.rl_delete.visibility)
        // Nothing may be dropped onto the "+" cell.
        assertFalse(callback.canDropOver(grid, first, cell(3)))
        // Moves the first photo to position 2: landscape, portrait, square becomes portrait,
        // square, landscape.
        callback.onMove(grid, first, cell(2))
        // The release sequence: the selection goes idle, then clearView on the dragged holder, as
        // ItemTouchHelper does when a finger lifts.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        callback.clearView(grid, first)
        settle()
        assertEquals(View.GONE, publish.rl_delete.visibility)
        assertEquals(4, grid.adapter!!.itemCount)

        // now portrait, square, landscape: drag the square down onto the delete strip and let go
        val doomed = cell(1)
        callback.onSelectedChanged(doomed, ItemTouchHelper.ACTION_STATE_DRAG)
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // A vertical offset as tall as the whole window pushes the dragged cell over the strip at
        // the bottom, with the drag marked as still active.
        callback.onChildDraw(canvas, grid, doomed, 0f, publish.window.decorView.height.toFloat(), ItemTouchHelper.ACTION_STATE_DRAG, true)
        // Over the strip, the tip changes to the release-to-delete text.
        assertEquals("松手即可删除", publish.tv_delete_tips.text.toString())
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        callback.clearView(grid, doomed)
        settle()
        // Releasing over the strip deletes the square and resets the tip.
        assertEquals("拖动到此处删除", publish.tv_delete_tips.text.toString())
        assertEquals(3, grid.adapter!!.itemCount) // two photos and the "+" cell

        publish.et_content.setText("order")
        chooseLocation(publish, "北京")
        publishAndWait(publish)
        // Portrait then landscape remain: 300/400 = 0.75, then 400/300.
        assertEquals(listOf(0.75, 400 / 300.0), ratios(myNewestPost()))
    }

    @Test
    fun c4_circleScreenListsJoinedThenAllFiltersBySearchAndTheChoiceShowsOnThePublishScreen() {
        val publish = openPublish("c4-circle")
        // Joins circle 3 for this user, so it is listed in the joined group.
        backend("POST", "/api/auth/user/circles/3", token())
        assertEquals("DE小生活", publish.circle_name.text.toString())
        publish.circle_layout.performClick()
        val screen = open(PublishCirclesActivity::class.java, started(publish))
        val rows = screen.findViewById<RecyclerView>(R.id.recycler_view)!!
        val adapter = rows.adapter as PublishCirclesAdapter
        // A page size of 999 fetches every circle in one page to compare against.
        val all = (backend("GET", "/public/circles?scope=ALL&pageNo=1&pageSize=999") as JSONObject)
            .getJSONArray("records").map { (it as JSONObject).getLong("id") }
        waitFor { adapter.data.size == all.size }
        // the joined circle first, then every other circle once
        assertEquals(listOf(3L) + all.filter { it != 3L }, adapter.data.map { it.id })
        // The ticked row is the one for circle 9, the circle the publish screen shows by default.
        assertEquals(adapter.data.indexOfFirst { it.id == 9L }, adapter.selected) // the current circle is ticked

        screen.findViewById<EditText>(R.id.edit_search)!!.setText("美食")
        // Typing filters the list to the circles whose names match the search text; here only one
        // remains.
        waitFor { adapter.data.map { it.name } == listOf("美食探店") }
        settle()
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.title).visibility) // results alone: no group title
        // The tick from the full list does not carry over to the search results, so confirming now
        // is refused with a toast and the screen stays open.
        screen.findViewById<View>(R.id.determine_btn)!!.performClick() // nothing ticked among the results
        assertEquals("请选择一个圈子", toast())
        assertFalse(screen.isFinishing)
        // Ticks the single result; confirming then finishes the screen and passes the circle back.
        rows.tap(0)
        screen.findViewById<View>(R.id.determine_btn)!!.performClick()
        gone(screen)
        assertEquals("美食探店", publish.circle_name.text.toString())
    }

    @Test
    fun c6_reopenedAlbumAddsOnlyTheNewPhotoAndOneUntickedThereCanStillBeMovedAndDeleted() {
        val publish = openPublish("c6-album")
        // each photo comes back as its compressed copy, as a large photo does
        val (a, b, c) = listOf("c6a", "c6b", "c6c").map { name ->
            val file = photo(name, 300, 300)
            picked(file).apply { compressPath = file.copyTo(File(app.cacheDir, "cmp_" + file.name), true).path }
        }
        pickFromAlbum(publish, listOf(a, b))
        // The second pick holds b and c only, yet the grid still ends with a, b and c plus "+".
        pickFromAlbum(publish, listOf(b, c)) // reopened with a and b ticked: a unticked, c added
        val grid = publish.recycler_view
        assertEquals(4, grid.adapter!!.itemCount) // a, b, c and the "+" cell
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(grid.getItemDecorationAt(0) as ItemTouchHelper) as FeedImageTouchCallback
        // Drags the cell at from either onto the cell at to, or, when to is null, down onto the
        // delete strip, then releases it and lets the grid settle.
        fun drag(from: Int, to: Int?) {
            val cell = grid.findViewHolderForAdapterPosition(from)!!
            callback.onSelectedChanged(cell, ItemTouchHelper.ACTION_STATE_DRAG)
            if (to != null) callback.onMove(grid, cell, grid.findViewHolderForAdapterPosition(to)!!)
            else callback.onChildDraw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), grid, cell, 0f,
                publish.window.decorView.height.toFloat(), ItemTouchHelper.ACTION_STATE_DRAG, true)
            callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
            callback.clearView(grid, cell)
            settle()
        }
        // a, b, c becomes b, c, a.
        drag(0, 2) // a to the end
        // Position 2 now holds a, so a is the photo removed, leaving b, c and the "+" cell.
        drag(2, null) // and onto the delete strip
        assertEquals(3, grid.adapter!!.itemCount)
    }

    @Test
    fun c7_aFailedUploadDropsTheLoadingSoPublishCanBeTappedAgain() {
        val publish = openPublish("c7-fail")
        pickFromAlbum(publish, listOf(picked(photo("c7", 200, 200))))
        publish.et_content.setText("offline")
        chooseLocation(publish, "北京")
        // While the backend is down, the tap must still end with the loading view gone and the
        // screen open.
        backendDown { // the upload's credentials cannot be fetched
            publish.publish_btn.performClick()
            waitFor { publish.loadingView.visibility == View.GONE }
        }
        assertFalse(publish.isFinishing)
        // The same screen, text and photo then publish successfully.
        publishAndWait(publish)

        // a video whose file is gone by the time it is sent
        val again = open(PublishActivity::class.java)
        val clip = video(File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "c7.mp4"),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        pickFromAlbum(again, listOf(picked(clip, "video/mp4")))
        again.et_content.setText("gone")
        chooseLocation(again, "北京")
        // The file is deleted after it was picked, so the upload finds nothing to send.
        clip.delete()
        again.publish_btn.performClick()
        // Polls until the upload-failure toast appears; the loading view must be hidden by then.
        waitFor { toast() == "上传视频失败，请重试" }
        assertEquals(View.GONE, again.loadingView.visibility)
    }

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun c5_locationScreenOffersTheCurrentPlaceWithThePermissionThenTheCities() {
        // The place the geocoder will report: locality "杭州市", the name expected on the screens
        // below.
        PlaceGeocoder.place = Address(Locale.CHINA).apply { locality = "杭州市"; setAddressLine(0, "浙江省杭州市西湖区") }
        val manager = app.getSystemService(LocationManager::class.java)
        // GPS is enabled and given a fix at 30.25, 120.16, timestamped now, before the publish
        // screen opens.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.25; longitude = 120.16; time = System.currentTimeMillis()
        })
        val publish = openPublish("c5-place")
        // The application's newestAddress must hold the locality before the location screen is
        // opened.
        waitFor { CompatApplication.appInstance.newestAddress == "杭州市" }
        publish.location_layout.performClick()
        val screen = open(ChooseLocationActivity::class.java, started(publish))
        val rows = screen.findViewById<RecyclerView>(R.id.recycler)!!
        val adapter = rows.adapter as IndustryAdapter
        val cities = (backend("GET", "/public/data/dict/CITIES_LBS") as com.alibaba.fastjson.JSONArray).map { (it as JSONObject).getString("title") }
        // One row more than the cities: the current place, which comes first.
        waitFor { adapter.data.size == cities.size + 1 }
        assertEquals(listOf("当前位置") + cities, adapter.data.map { it.title })
        rows.tap(0)
        screen.findViewById<View>(R.id.right_btn)!!.performClick()
        gone(screen)
        assertEquals("杭州市", publish.location.text.toString())
        // The chosen place's value is latitude and longitude joined by a comma.
        assertEquals("30.25,120.16", publish.chooseLocation!!.value)

        // a city instead
        chooseLocation(publish, "成都")
        assertEquals("成都市", publish.location.text.toString())

        // without the permission the screen offers the cities alone
        shadowOf(app).denyPermissions(*location)
        // Opened directly with an explicit intent, since only the list without location permission
        // matters here.
        val bare = open(ChooseLocationActivity::class.java, Intent(app, ChooseLocationActivity::class.java))
        val bareRows = bare.findViewById<RecyclerView>(R.id.recycler)!!.adapter as IndustryAdapter
        waitFor { bareRows.data.isNotEmpty() }
        // Without the permission no current-place row is offered: exactly the cities, in the same
        // order.
        assertEquals(cities, bareRows.data.map { it.title })
    }

    @Test
    fun publishNeedsLoginMediaTextAndALocationAndTheTextStopsAt1000Units() {
        TestBackend.server
        // Storage only, and nobody is logged in when the centre button is tapped.
        shadowOf(app).grantPermissions(*storage)
        val main = open(MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_btn_center)!!.performClick()
        // The login popup is recognised by its loginWX view.
        waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(R.id.loginWX) != null } == true }
        // logged out: the login popup, not the publish screen
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.component?.className == PublishActivity::class.java.name })

        val publish = openPublish("rules-publish")
        // Each tap is refused in turn: first without media, then without text, then without a
        // location.
        publish.publish_btn.performClick()
        assertEquals("请添加些视频或图片内容", toast())
        pickFromAlbum(publish, listOf(picked(photo("rules", 200, 200))))
        publish.publish_btn.performClick()
        assertEquals("请添加些文本内容", toast())

        publish.et_content.setText("中".repeat(600))
        // 600 wide characters are cut to 500, since 500 x 2 = 1000 units, the limit.
        assertEquals(500, publish.et_content.text.length)
        assertEquals("1000", publish.text_count.text.toString())
        publish.et_content.append("a")
        // At 1000 units even a 1-unit character is refused.
        assertEquals(500, publish.et_content.text.length) // full: more is refused
        publish.publish_btn.performClick()
        assertEquals("你在哪里？", toast())
        waitFor { true }
        assertFalse(publish.isFinishing)
        // None of the refused taps created a post for this user.
        assertEquals(0, (backend("GET", "/api/auth/contents", token()) as JSONObject).getJSONArray("records").size)
    }
}
