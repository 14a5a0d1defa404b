/*
 * Runs the screen where a user writes a text post with either one video or up to nine images,
 * picks a circle and a location, then uploads the media and submits the post. Media come in
 * through the add popup, the album picker and EventBus messages, and all of them land in medias,
 * which the grid adapter shows and the drag callbacks reorder or delete. When publish is tapped,
 * mMediaType picks the path: 0 sends medias[0] through UgcManager and builds the post from its
 * result, while any other value uploads images one at a time through CosManager. For images,
 * uploadImage and publishContents call each other and advance uploadCount until every image has an
 * attachment. The EventBus registration made in initView must stay paired with the unregister in
 * onDestroy, because circle and location choices also come back as EventBus messages.
 */
package com.rensafen.simplelife.publish

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.cos.xml.transfer.TransferState
import com.tencent.qcloud.ugckit.basic.UGCKitResult
import com.tencent.qcloud.ugckit.module.ImageFile
import com.tencent.qcloud.ugckit.module.upload.TXUGCPublishTypeDef
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.body.PublishContentsBody
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.network.response.DataDictResponse
import com.rensafen.simplelife.publish.adapter.PublishAdapter
import com.rensafen.simplelife.publish.model.COSMediaData
import com.rensafen.simplelife.publish.model.MediaData
import com.rensafen.simplelife.publish.widget.PublishPopup
import com.rensafen.simplelife.publish.widget.drag.helper.FeedImageTouchCallback
import com.rensafen.simplelife.publish.widget.drag.helper.FeedImageTouchHelper
import com.rensafen.simplelife.publish.widget.drag.listener.OnTouchCallbackListener
import com.rensafen.simplelife.shot.VideoRecordActivity
import com.rensafen.simplelife.utils.GlideEngine
import com.zwlee.network.simple.SimpleCallback
import com.zwlee.network.simple.SimpleResponse
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ImageTools
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import com.zwlee.xpopup.util.KeyboardUtils
import com.zwlee.xpopup.util.XPopupUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_publish.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ActivityInject(layoutId = R.layout.activity_publish)
class PublishActivity : BaseActivity(), OnTouchCallbackListener {

    companion object {
        /**
         * With no circle passed, initView falls back to its built-in default circle.
         */
        fun startIntent(context: Activity?) {
            context?.let {
                it.startActivity(Intent(it, PublishActivity::class.java))
            }
        }

        /**
         * The circle travels as a Serializable extra under "ChooseCircles", the same key that
         * initView reads back.
         */
        fun startIntent(context: Activity?, circles: AuthUserCirclesResponse?) {
            context?.let {
                val intent = Intent(it, PublishActivity::class.java)
                intent.putExtra("ChooseCircles", circles)
                it.startActivity(intent)
            }
        }
    }

    /**
     * 0 selects the video upload path and any other value selects the image path; every route that
     * adds media sets it again.
     */
    private var mMediaType = 0
    /**
     * Holds the result of the always-denied location check in initView and is read only there.
     */
    private var hasPermission = false

    private var mAdapter: PublishAdapter? = null
    /**
     * Set by the ChooseLocation message; the publish button refuses to start an upload while it is
     * null.
     */
    var chooseLocation: DataDictResponse? = null
    /**
     * True from drag start until onClearView, so lifting the finger mid-drag does not drop the
     * raised z-order early.
     */
    private var isDragging: Boolean = false

    private var chooseCircles: AuthUserCirclesResponse? = null
    /**
     * Copied from whichever circle is current and sent as the post's circleId.
     */
    private var circleId: Long? = null

    /**
     * Upload progress callbacks post through this main-looper handler, so the loading text changes
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The album picker's selection, handed back to the picker on reopen so earlier picks show as
     * checked; in image mode it may be shorter than medias or ordered differently.
     */
    private var selectionData = ArrayList<LocalMedia>()

    /**
     * The ordered media for the post; changes here are followed by adapter notify calls, not a new
     * setList.
     */
    private var medias = ArrayList<MediaData>()
    /**
     * Gets one uploaded URL and ratio per image, in medias order; publishContents compares its
     * size with medias to know when every upload has finished.
     */
    private var attachments = ArrayList<COSMediaData>()

    override fun initView() {
        // 修改状态栏颜色
        whiteImmersionMode()

        // The @Subscribe handlers below receive messages only while this registration is active.
        EventBus.getDefault().register(this)

        // Requests a one-off location fix, so newestLatLng and newestAddress may be ready for the
        // label below and for post bodies built without a chosen location.
        CompatApplication.appInstance.startLocationOnce()

        // A missing extra yields null through the nullable cast, which triggers the default below.
        chooseCircles = intent.getSerializableExtra("ChooseCircles") as AuthUserCirclesResponse?
        if (chooseCircles == null) {
            // Without an extra, a fixed default circle is used, so circleId and the circle label
            // always get a value.
            chooseCircles = AuthUserCirclesResponse().apply {
                this.id = 9L
                this.name = "DE小生活"
            }
        }
        chooseCircles?.let {
            circleId = it.id
            circle_name.text = it.name
        }

        recycler_view?.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        // The lambda runs when the add tile is tapped; the media popup opens only after storage
        // permission is granted, and cancelling does nothing.
        mAdapter = PublishAdapter(this) {
            //添加图片或者视频
            CompatApplication.appInstance.requestPermission(object : CompatApplication.PermissionGrantedListener {
                override fun onPermissionGranted() {
                    showPublishPopup()
                }
                override fun onPermissionCancel() {
                }
            }, *Permission.Group.STORAGE)
        }
        recycler_view?.adapter = mAdapter
        // While a finger is down or moving, the grid is raised above the title bar so a dragged
        // tile draws over it. On lift, the z-order drops back only if no drag is active; otherwise
        // onClearView resets it. Returning false still passes every event on to the RecyclerView
        // and the drag helper.
        recycler_view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                ViewCompat.setTranslationZ(recycler_view, 2F)
                ViewCompat.setTranslationZ(title_layout, 3F)
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (!isDragging) {
                    ViewCompat.setTranslationZ(recycler_view, 0F)
                    ViewCompat.setTranslationZ(title_layout, 0F)
                }
            }
            return@setOnTouchListener false
        }
        mAdapter?.setList(medias)
        // The callback reports moves, drag state changes and deletions back to this activity
        // through the OnTouchCallbackListener methods.
        val touchCallback = FeedImageTouchCallback().apply {
            this.setTouchCallbackListener(this@PublishActivity)
        }
        val feedDragHelper = FeedImageTouchHelper(touchCallback)
        feedDragHelper.attachToRecyclerView(recycler_view)

        // Places the text container under the grid for the starting media count, which is zero at
        // this point.
        layoutContainer()

        // The cached address is shown only when this check is true, a fix exists and the address
        // is not empty; every other case shows the whereyou string.
        hasPermission = AndPermission.hasAlwaysDeniedPermission(this, Permission.Group.LOCATION.asList())
        BuglyLog.e("tests", "Permission.Group.LOCATION = $hasPermission")
        if (hasPermission) {
            if (CompatApplication.appInstance.newestLatLng == null) {
                location.text = ResUtils.getStringFromResource(R.string.whereyou)
            } else {
                val address = CompatApplication.appInstance.newestAddress
                if (address.isNullOrEmpty()) {
                    location.text = ResUtils.getStringFromResource(R.string.whereyou)
                } else {
                    location.text = address
                }
            }
        } else {
            location.text = ResUtils.getStringFromResource(R.string.whereyou)
        }
    }

    override fun initListener() {
        back?.setOnClickListener {
            finish()
        }
        // 发布
        publish_btn?.setOnClickListener {
            // Checks run in order (media, then text, then location); each failure shows a toast
            // and returns before any upload state is touched.
            if (medias.size <= 0) {
                ToastUtil.showToast("请添加些视频或图片内容")
                return@setOnClickListener
            }
            val content = et_content.text.trim().toString()
            if (content.isEmpty()) {
                ToastUtil.showToast("请添加些文本内容")
                return@setOnClickListener
            }
            if (chooseLocation == null) {
                ToastUtil.showToast("你在哪里？")
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(et_content)
            loadingView.showLoadingDialog()
            // Resets per attempt, so attachments left from a failed attempt cannot count toward
            // the attachments-equals-medias test, and image uploads restart at index 0.
            attachments.clear()
            coverUrl = null
            uploadCount = 0
            BuglyLog.e("tset", "$mMediaType")
            // Video mode uploads only medias[0]; otherwise the image chain starts from uploadCount
            // 0.
            if (mMediaType == 0) {
                // 上传视频
                uploadVideo()
            } else {
                uploadImage()
            }
        }
        // 选择圈子
        circle_layout?.setOnClickListener {
            // The chosen circle comes back as an OnChooseCircles message.
            PublishCirclesActivity.startIntent(this, chooseCircles)
        }
        // 选择定位
        location_layout?.setOnClickListener {
            // Both outcomes open the location chooser with the current choice; only a grant also
            // posts GetLocationPermission. The pick comes back as a ChooseLocation message.
            CompatApplication.appInstance.requestPermission(object : CompatApplication.PermissionGrantedListener {
                override fun onPermissionGranted() {
                    EventBus.getDefault().post(GetLocationPermission())
                    ChooseLocationActivity.startIntent(this@PublishActivity, chooseLocation)
                }
                override fun onPermissionCancel() {
                    ChooseLocationActivity.startIntent(this@PublishActivity, chooseLocation)
                }
            }, *Permission.Group.LOCATION)
        }
        et_content?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The counter shows the weighted length, so each character above U+00FF counts as 2.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val textLength = getTextLength(s.toString())
                text_count?.text = "$textLength"
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // 限制输入长度，中文等宽字符按 2 计
        et_content?.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (getTextLength(source.toString()) + getTextLength(dest.toString()) > 1000) {
                    // Only input that would push the combined weight past 1000 gets here; once
                    // dest alone weighs 1000 or more, all new input is rejected with an empty
                    // string.
                    if (getTextLength(dest.toString()) >= 1000) {
                        return@InputFilter ""
                    }else if (getTextLength(dest.toString()) == 0) {
                        // With an empty field, the source keeps its first 500 characters, which
                        // weigh at most 1000 even if every one counts 2.
                        return@InputFilter source.toString().substring(0, 500)
                    } else {
                        var captureSource: String
                        // The remaining room is 1000 minus dest's weight, filled as characters of
                        // weight 2: a dest weight of 600 keeps 200 source characters, and an odd
                        // 601 keeps 199, so 601 plus 398 stays under 1000.
                        if (getTextLength(dest.toString()) % 2 == 0) {
                            captureSource = source.toString().substring(
                                0,
                                500 - getTextLength(dest.toString()) / 2
                            )
                        } else {
                            captureSource = source.toString().substring(
                                0,
                                500 - (getTextLength(dest.toString()) / 2 + 1)
                            )
                        }
                        return@InputFilter captureSource
                    }
                } else{
                    // Returning null lets the framework accept the source as typed.
                    return@InputFilter null
                }
            }
        )
    }

    /**
     * Sums weights over UTF-16 units: units above U+00FF count 2 and all others count 1. "ab中"
     * gives 4, and an emoji stored as a surrogate pair gives 4.
     */
    fun getTextLength(textTmp: String): Int {
        var textLength = 0
        textTmp.let {
            val length = it.length
            var i = 0
            while (i < length) {
                val oneChar = it[i]
                textLength += if (oneChar > '\u00FF') {
                    2
                } else {
                    1
                }
                i ++
            }
        }
        return textLength
    }


    /**
     * The index of the image being uploaded; publishContents advances it after each success, and
     * the publish tap resets it to 0.
     */
    private var uploadCount = 0
    /**
     * Stays null on the image path, so publishContents uses the first attachment's URL as the
     * cover.
     */
    private var coverUrl: String? = null
    /**
     * One step of a one-at-a-time chain: it uploads medias[uploadCount], and on success
     * publishContents either submits or advances and calls back here. An index past the end does
     * nothing.
     */
    private fun uploadImage() {

        if (uploadCount < medias.size) {
            // The watermark is written into the local file itself before that file is uploaded.
            addWaterImage(medias[uploadCount].path)
            CosManager.INSTANCE.upload(medias[uploadCount], object : CosManager.Callback {
                override fun onSuccess(url: String) {
                    // Uploads run one at a time, so the attachments order follows the medias
                    // order.
                    attachments.add(COSMediaData(url, medias[uploadCount].ratio.toString()))
                    publishContents()
                }

                // A failure shows the message and drops the loading dialog, so publish can be tapped
                // again. No further index is uploaded.
                override fun onFailure(code: Int, msg: String) {
                    ToastUtil.showToast(msg)
                    loadingView?.dismiss()
                }

                override fun onState(state: TransferState) {
                }

                // A totalSize of 0 is treated as 1 so the division cannot fail.
                override fun onProgress(currentSize: Long, totalSize: Long) {
                    handler.post {
                        loadingView?.setLoadingMsg(
                            "上传中..." + ((currentSize * uploadCount * 100) / (medias.size * (if (totalSize == 0L) 1L else totalSize))) + "%")
                    }
                }
            })
        }
    }

    /**
     * Bounds are decoded first, then the full image at sample size 1. The nickname label view is
     * turned into a bitmap and drawn 30 px in from the bottom-right corner, and the result is
     * written back over the same path as JPEG. For example, a 1080x1920 photo with a 200x60 label
     * puts the label's top-left at (850, 1830).
     */
    private fun addWaterImage(path: String) {
        val bop = BitmapFactory.Options()
        bop.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bop)
        bop.inJustDecodeBounds = false
        bop.inSampleSize = 1
        val bitmap = BitmapFactory.decodeFile(path, bop)

        // Inflated without a parent, so getViewBitmap measures it at its unconstrained size.
        val waterView = LayoutInflater.from(this).inflate(R.layout.water_marker_layout, null)
        val tvLabel = waterView.findViewById<TextView>(R.id.tv_label)
        tvLabel.text = "@" + LoginManager.getInstance().user?.nickName
        val waterBitmap = getViewBitmap(waterView)

        val w = bitmap.width
        val h = bitmap.height
        val ww = waterBitmap.width
        val wh = waterBitmap.height

        // Draws onto a new ARGB_8888 bitmap because BitmapFactory returns immutable bitmaps unless
        // asked otherwise.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawBitmap(bitmap, 0f, 0f, null)
        cv.drawBitmap(waterBitmap, (w - ww - 30).toFloat(), (h - wh - 30).toFloat(), null)
        cv.save()
        cv.restore()

        ImageTools.saveJPGE_After(bmp, path)
    }

    /**
     * Measures the view with UNSPECIFIED so it takes its own wrap size, lays it out at the origin
     * and builds its drawing cache. It returns a copy of that cache, or XPopupUtils.view2Bitmap's
     * result when the cache is null.
     */
    fun getViewBitmap(addViewContent: View): Bitmap {
        addViewContent.isDrawingCacheEnabled = true
        addViewContent.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        addViewContent.layout(
            0,
            0,
            addViewContent.measuredWidth,
            addViewContent.measuredHeight
        )
        addViewContent.buildDrawingCache()
        val cacheBitmap = addViewContent.drawingCache
        var bitmap: Bitmap? = null
        bitmap = if (cacheBitmap == null) {
            XPopupUtils.view2Bitmap(addViewContent)
        } else {
            Bitmap.createBitmap(cacheBitmap)
        }
        return bitmap
    }

    /**
     * Only medias[0] is sent, since video mode caps the grid at one item. Progress is shown as the
     * byte percentage, and on success the body takes its cover and video URLs from the publish
     * result, not from attachments.
     */
    private fun uploadVideo() {
        UgcManager.INSTANCE.upload(medias[0], object : TXUGCPublishTypeDef.ITXVideoPublishListener {
            override fun onPublishProgress(uploadBytes: Long, totalBytes: Long) {
                handler.post {
                    loadingView?.setLoadingMsg(
                        "上传中..." + ((uploadBytes * 100) / (if (totalBytes == 0L) 1L else totalBytes)) + "%")
                }
            }

            override fun onPublishComplete(result: TXUGCPublishTypeDef.TXPublishResult?) {
                // A retCode of 0 counts as success; a null result or any other code shows a toast
                // and dismisses loading, so publish can be tapped again.
                if (result != null && result.retCode == 0) {
                    val body = PublishContentsBody().apply {
                        this.type = if (mMediaType == 0) "VID" else "PIC"
                        this.content = et_content.text.trim().toString()
                        this.coverUrl = result.coverURL
                        this.videoUrl = result.videoURL
                        // With no chosen location, the latest fix and cached address are used;
                        // with no fix either, latitude, longitude and locationDesc keep the body's
                        // defaults.
                        if (chooseLocation == null) {
                            CompatApplication.appInstance.newestLatLng?.let { latlng ->
                                this.latitude = latlng.latitude
                                this.longitude = latlng.longitude
                                val address = CompatApplication.appInstance.newestAddress
                                if (address.isNullOrEmpty()) {
                                    this.locationDesc = ""
                                } else {
                                    this.locationDesc = address
                                }
                            }
                        } else {
                            // The value is read as "lat,lng": "31.2,121.4" gives 31.2 and 121.4,
                            // and a null value gives 0.0 for both.
                            this.latitude = chooseLocation?.value?.split(",")?.get(0)?.toDouble() ?: 0.0
                            this.longitude = chooseLocation?.value?.split(",")?.get(1)?.toDouble() ?: 0.0
                            this.locationDesc = chooseLocation?.text
                        }
                        this.circleId = this@PublishActivity.circleId
                    }
                    // A successful response shows a toast, posts PublishSuccess and finishes;
                    // onEnd dismisses the loading dialog, and a failed response leaves the screen
                    // open.
                    UserRequest.publishContents(body, object : SimpleCallback<String?>() {
                        override fun onResponse(response: SimpleResponse<String?, String>?) {
                            response?.let {
                                if (it.isSucceed) {
                                    ToastUtil.showToast("发表成功")
                                    EventBus.getDefault().post(PublishSuccess())
                                    finish()
                                }
                            }
                        }

                        override fun onEnd() {
                            super.onEnd()
                            loadingView.dismiss()
                        }
                    })
                } else {
                    ToastUtil.showToast("上传视频失败，请重试")
                    loadingView?.dismiss()
                }
            }
        })
    }

    /**
     * Runs after each image upload succeeds. With 3 images, the first success finds 1 of 3
     * attachments and moves uploadCount to 1; the third success finds 3 of 3 and submits.
     */
    private fun publishContents() {
        (attachments.size == medias.size).let {
            if (it) {
                val body = PublishContentsBody().apply {
                    this.type = if (mMediaType == 0) "VID" else "PIC"
                    this.content = et_content.text.trim().toString()
                    // The coverUrl field is null on the image path, so the first attachment
                    // becomes the cover, and videoUrl stays blank unless mMediaType is 0.
                    this.coverUrl = this@PublishActivity.coverUrl ?: this@PublishActivity.attachments[0].attachmentUrl
                    this.videoUrl = if (mMediaType == 0) this@PublishActivity.attachments[0].attachmentUrl else ""
                    if (chooseLocation == null) {
                        CompatApplication.appInstance.newestLatLng?.let { latlng ->
                            this.latitude = latlng.latitude
                            this.longitude = latlng.longitude
                            val address = CompatApplication.appInstance.newestAddress
                            if (address.isNullOrEmpty()) {
                                this.locationDesc = ""
                            } else {
                                this.locationDesc = address
                            }
                        }
                    } else {
                        this.latitude = chooseLocation?.value?.split(",")?.get(0)?.toDouble() ?: 0.0
                        this.longitude = chooseLocation?.value?.split(",")?.get(1)?.toDouble() ?: 0.0
                        this.locationDesc = chooseLocation?.text
                    }
                    this.circleId = this@PublishActivity.circleId
                    this.attachments = this@PublishActivity.attachments
                }
                UserRequest.publishContents(body, object : SimpleCallback<String?>() {
                    override fun onResponse(response: SimpleResponse<String?, String>?) {
                        response?.let {
                            if (it.isSucceed) {
                                ToastUtil.showToast("发表成功")
                                EventBus.getDefault().post(PublishSuccess())
                                finish()
                            }
                        }
                    }

                    override fun onEnd() {
                        super.onEnd()
                        loadingView.dismiss()
                    }
                })
            } else {
                uploadCount ++
                uploadImage()
            }
        }
    }

    /**
     * Allows a move only between holders of the same view type, and never for the add tile.
     * Adjacent swaps keep the order of the items in between: moving 0 to 2 turns [A,B,C] into
     * [B,C,A]. It returns false after a move and true when the move is refused.
     */
    override fun onItemMove(srcViewHolder: RecyclerView.ViewHolder?, targetViewHolder: RecyclerView.ViewHolder?): Boolean {
        if (srcViewHolder?.itemViewType == targetViewHolder?.itemViewType && (srcViewHolder == null || srcViewHolder.itemViewType != PublishAdapter.TYPE_ADD)) {
            val srcPos = srcViewHolder!!.adapterPosition
            val targetPos = targetViewHolder!!.adapterPosition
            if (srcPos < targetPos) {
                for (i in srcPos until targetPos) {
                    Collections.swap(medias, i, i + 1)
                    // In image mode, selectionData is swapped only where both indices exist,
                    // because it can be shorter than medias.
                    if (mMediaType == 1 && i + 1 < selectionData.size) Collections.swap(selectionData, i, i + 1)
                }
            } else if (targetPos < srcPos) {
                // Moving from 2 to 0 swaps (2,1) and then (1,0), turning [A,B,C] into [C,A,B].
                for (i in srcPos downTo targetPos + 1) {
                    Collections.swap(medias, i, i - 1)
                    if (mMediaType == 1 && i < selectionData.size) Collections.swap(selectionData, i, i - 1)
                }
            }
            // One notifyItemMoved with the two endpoints matches the whole chain of swaps.
            mAdapter?.notifyItemMoved(srcPos, targetPos)
            return false
        }
        return true
    }

    /**
     * Drag start sets isDragging and slides the delete bar in; a return to idle hides it, while
     * isDragging is cleared in onClearView.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_IDLE -> {
                showDeleteLayout(false)
            }
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                isDragging = true
                showDeleteLayout(true)
            }
        }
    }

    /**
     * Runs when a drag ends: it drops the raised z-order and lays out the container again, since a
     * deletion may have changed the row count.
     */
    override fun onClearView() {
        isDragging = false
        ViewCompat.setTranslationZ(recycler_view, 0F)
        ViewCompat.setTranslationZ(title_layout, 0F)
        layoutContainer()
    }

    override fun onChildDeleteState(delete: Boolean) {
        tv_delete_tips.text = if (delete) "松手即可删除" else "拖动到此处删除"
    }

    /**
     * In image mode the picker's entry for the removed media goes too, found by its path: a photo
     * deselected in the album stays in medias, so the two lists need not match position for
     * position. Removing the only video lifts selectMax back to 9.
     */
    override fun onChildDelete(viewHolder: RecyclerView.ViewHolder?) {
        viewHolder!!.let {
            it.itemView.visibility = View.GONE
            val removed = medias.removeAt(it.adapterPosition)
            if (mMediaType == 1) {
                selectionData.removeAll { media -> media.compressPath == removed.path || media.realPath == removed.path }
            } else {
                mAdapter?.selectMax = 9
            }
            mAdapter?.notifyItemRemoved(it.adapterPosition)
        }
    }

    /**
     * The top margin steps with the rows: under 3 items gives 227dp, 3 to 5 gives 340dp, and 6 or
     * more gives 453dp. A count of 6 matches two checks, and the later 453dp wins.
     */
    private fun layoutContainer() {
        var marginTop = 0
        if (medias.size < 3) {
            marginTop = DeviceUtils.dip2px(227f)
        }
        if (medias.size in 3..6) {
            marginTop = DeviceUtils.dip2px(340f)
        }
        if (medias.size >= 6) {
            marginTop = DeviceUtils.dip2px(453f)
        }
        val params = container.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = marginTop
        container.layoutParams = params
    }

    /**
     * Showing slides the bar up by its 63dp height and fades it in. Hiding sets it to GONE at once
     * and resets translation and alpha, so the next show starts again from below.
     */
    private fun showDeleteLayout(show: Boolean) {
        val delete_layout_height: Float = DeviceUtils.dip2px(63f).toFloat()
        if (show) {
            rl_delete.visibility = View.VISIBLE
            ViewCompat.animate(rl_delete).translationZ(3F).translationY(-delete_layout_height)
                .alpha(1f).start()
        } else {
            rl_delete.visibility = View.GONE
            ViewCompat.animate(rl_delete).translationY(0f).alpha(0f).start()
        }

    }

    /**
     * Item 0 records a video when nothing is added yet; otherwise it opens the recorder in mode 1,
     * and this screen switches to image mode. Other items open the album.
     */
    fun showPublishPopup() {
        val popupView = PublishPopup(this)
        popupView.onClickListener = object : PublishPopup.OnClickPop {
            // mMediaType 0 means video upload and any other value means image upload. Once
            // something is added, only images can follow, so mixed content always goes down the
            // image path.
            override fun onClickItem(index: Int) {
                //添加图片或者视频
                if (index == 0) {
                    // 录制选项
                    if (medias.size <= 0) {
                        mMediaType = 0
                        VideoRecordActivity.startIntent(this@PublishActivity)
                    } else {
                        mMediaType = 1
                        VideoRecordActivity.startIntent(this@PublishActivity, 1)
                    }
                } else {
                    if (medias.size <= 0) {
                        // 最多可以选择9张图片
                        mMediaType = index
                        // Images and videos are offered only while nothing is added; once media
                        // exist, the album shows images only.
                        openAlbum(PictureMimeType.ofAll())
                    } else {
                        mMediaType = 1
                        openAlbum(PictureMimeType.ofImage())
                    }
                }
            }
        }
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(popupView)
            .show()
    }

    /**
     * The picker allows 9 images or 1 video, never both together, and compresses images except
     * those under 500 KB. It receives selectionData so earlier picks show as checked, and its
     * result replaces selectionData.
     */
    fun openAlbum(type: Int) {
        PictureSelector.create(this)
            .openGallery(type)
            .imageEngine(GlideEngine.createGlideEngine())
            .isWeChatStyle(true)// 是否使用微信图片选择风格
            .isWithVideoImage(false)// 图片和视频是否可以同选,只在ofAll模式下有效
            .maxSelectNum(9)// 最大图片选择数量
            .minSelectNum(1)// 最小选择数量
            .maxVideoSelectNum(1) // 视频上限
            .imageSpanCount(4)// 每行显示个数
            .isReturnEmpty(false)// 未选择数据时点击按钮是否可以返回
            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)// 设置横竖屏 值
            .selectionMode(2)// 单选 or 多选
            .isPreviewImage(true)// 是否可预览图片
            .isPreviewVideo(true)// 是否可预览视频
            .isEnablePreviewAudio(false) // 是否可播放音频
            .isCamera(false)// 是否显示拍照按钮
            .isZoomAnim(true) // 图片列表点击 缩放效果
            .isEnableCrop(false)
            .isCompress(true)// 是否压缩
            .synOrAsy(true)//同步true或异步false 压缩
            .isGif(false)// 是否显示gif图片
            .selectionData(selectionData)// 传入已选图片
            .cutOutQuality(90)// 裁剪输出质量
            .minimumCompressSize(500)// 小于500kb的图片不压缩
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.let { list ->
                        if (list.isNotEmpty()) {
                            // The returned list replaces selectionData, while medias only grows;
                            // paths already present as realPath or compressPath are skipped, so
                            // picking again adds no duplicates.
                            selectionData = list as ArrayList<LocalMedia>
                            for (media in selectionData) {
                                BuglyLog.e("test", media.toString())
                                // Several picks are all treated as images with their compressed
                                // paths; a single pick is classified by the extension of its real
                                // path, or of its Android Q copy on Q and later.
                                if (selectionData.size > 1) {
                                    mMediaType = 1
                                    // 图片
                                    if (!isAdded(media.realPath) && !isAdded(media.compressPath)) {
                                        medias.add(toMediaData(media.compressPath))
                                    }
                                } else {
                                    // NOTE: 视频暂时只能单次
                                    var mediaData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        toMediaData(media.androidQToPath ?: media.realPath)
                                    }else {
                                        toMediaData(media.realPath)
                                    }
                                    if (mediaData.type == "VID") {
                                        // 视频
                                        mMediaType = 0
                                        // A video caps the grid at one item and gets its first
                                        // frame as a cover.
                                        mAdapter?.selectMax = 1
                                        mediaData?.videoCover = getVideoFirstFrame(mediaData?.path ?: "")
                                        medias.add(mediaData)
                                    } else if (!isAdded(media.realPath) && !isAdded(media.compressPath)) {
                                        // 图片
                                        medias.add(toMediaData(media.compressPath))
                                    }
                                }
                            }
                            mAdapter?.notifyDataSetChanged()
                            layoutContainer()
                            BuglyLog.e("test11", "${mMediaType}")
                        }
                    }
                }
                override fun onCancel() {
                }
            })
    }

    private fun isAdded(path: String): Boolean {
        for (media in medias) {
            if (path == media.path) {
                return true
            }
        }
        return false
    }

    /**
     * Classifies by the text after the last dot, ignoring case: "clip.MOV" gives VID, "a.jpg"
     * gives PIC, and a path with no dot uses the whole path as its suffix, so it gives PIC. The
     * ratio is width over height from a bounds-only decode: 1080x1920 gives 0.5625. If the decode
     * fails, both bounds are -1, so the ratio is 1.0. A missing file throws from FileInputStream,
     * and nothing here catches it.
     */
    private fun toMediaData(filePath: String): MediaData{
        var path = filePath
        var suffix: String
        var mediaData = MediaData().apply { this.path = filePath }
        path?.let {
            suffix = path.substring(path.lastIndexOf(".") + 1)
            mediaData?.suffix = suffix
            if (suffix.equals("mpg", true)
                || suffix.equals("rmvb", true)
                || suffix.equals("AVI", true)
                || suffix.equals("MOV", true)
                || suffix.equals("flv", true)
                || suffix.equals("MP4", true)
                || suffix.equals("3GP", true)) {
                // video
                mediaData?.type = "VID"
            } else {
                // image
                mediaData?.type = "PIC"
            }
            val  inputStream = FileInputStream(path)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            // The same options go through a second bounds pass from the opened stream, and that
            // pass's width and height are the ones read below.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            val width = options.outWidth
            val height = options.outHeight
            mediaData.ratio = width * 1.0 / height
        }
        return mediaData
    }

    // 取视频第一帧保存为图片，返回图片路径
    private fun getVideoFirstFrame(videoPath: String): String? {
        val media = MediaMetadataRetriever()
        val video = File(videoPath)
        if (!video.exists()) {
            ToastUtil.showToast("文件不存在")
        }
        media.setDataSource(videoPath)
        val frameAtTime = media.getFrameAtTime(0)
        media.release()
        try {
            frameAtTime?.let {
                // The frame is saved as a JPEG at quality 80 in framePicture on external storage,
                // named by a yyyyMMddHHmmss stamp, so two frames saved in the same second share a
                // name. It returns "" when there is no frame, when storage is not mounted (the
                // frame is recycled) or on an exception, and never returns null.
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    val calendar = GregorianCalendar()
                    val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    val filename = sdf.format(calendar.time)
                    val path = Environment.getExternalStorageDirectory().absolutePath + "/framePicture/"
                    val fitPath = File(path)
                    if (!fitPath.exists()) {
                        fitPath.mkdirs()
                    }
                    val imagePath = File(path, "$filename.jpg")
                    val fos = FileOutputStream(imagePath)
                    frameAtTime.compress(Bitmap.CompressFormat.JPEG, 80, fos)
                    fos.flush()
                    fos.close()
                    return imagePath.absolutePath
                } else {
                    it.recycle()
                }
            }
            return ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * A finished recording switches to video mode, caps the grid at one item and uses the cover
     * path from the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: UGCKitResult) {
        mMediaType = 0
        mAdapter?.selectMax = 1
        var mediaData = toMediaData(msg.outputPath ?: "")
        mediaData.videoCover = msg.coverPath
        medias.add(mediaData)
        mAdapter?.notifyDataSetChanged()
        layoutContainer()
    }

    /**
     * Adds one image in image mode plus a picker entry keyed by realPath, so the album shows it as
     * checked and onChildDelete can find it by path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: ImageFile) {
        mMediaType = 1
        mAdapter?.selectMax = 9
        val mediaData = toMediaData(msg.filePath ?: "")
        medias.add(mediaData)
        LocalMedia().apply {
            this.realPath = msg.filePath
            selectionData.add(this)
        }
        mAdapter?.notifyDataSetChanged()
        layoutContainer()
    }

    /**
     * Replaces both the circle object and the id that is sent with the post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: OnChooseCircles) {
        chooseCircles = msg.circle
        circleId = msg.circle?.id
        circle_name.text = msg.circle?.name
    }

    /**
     * A message with a null location clears chooseLocation, so publish is blocked again, and the
     * label falls back to getCityText.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: ChooseLocation) {
        chooseLocation = msg.location
        location?.let {
            it.text = msg.location?.text ?: getCityText()
        }
    }

    /**
     * Returns the cached address only when a fix exists and the address is not empty; otherwise it
     * returns the whereyou string.
     */
    private fun getCityText(): String {
        CompatApplication.appInstance.newestLatLng?.let { latlng ->
            val address = CompatApplication.appInstance.newestAddress
            if (address.isNullOrEmpty()) {
                return ResUtils.getStringFromResource(R.string.whereyou)
            } else {
                return address
            }
        }
        return ResUtils.getStringFromResource(R.string.whereyou)
    }

    /**
     * Unregistering here matches the register call in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
