/*
 * Shows one public content item by the id passed in the intent. A header view (text, picture grid
 * or video entry, circle, location) sits above a paged comment list, and a bottom bar holds like,
 * comment and follow. publicContents fills the header and the activity's own views, then resets
 * pageNo to 1 and loads the first comment page; the load-more listener advances pageNo and appends
 * the next page. Like, favourite, follow, comment and delete actions update isLike, isFollow or
 * mData from the server reply and post EventBus events, and this screen reloads on those events
 * only while isFront is false. Sharing lays out a hidden share layout off screen, draws it into
 * one long bitmap, saves and compresses it, and passes the file path to the share dialog.
 */
package com.rensafen.simplelife.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.tools.ScreenUtils
import com.luckchoudog.zxing.QRCodeEncoder
import com.nanchen.compresshelper.CompressHelper
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.adapter.DetailsInsideAdapter
import com.rensafen.simplelife.home.adapter.DetailsInsideImgAdapter
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.CommentTwoEvent
import com.rensafen.simplelife.home.event.DeleteEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.CommentPopup
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.home.widget.MoreDialog
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.mine.widget.DeletePopup
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.network.response.ContentsCommentsResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.preview.PhotoInsideActivity
import com.rensafen.simplelife.preview.VideoInsideActivity
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.report.ReportActivity
import com.rensafen.simplelife.utils.picture.ImageUtil
import com.rensafen.simplelife.widget.CustomLoadMoreView
import com.rensafen.simplelife.widget.LoadingView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DateUtils
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The layout named here holds the activity-level views looked up by id below, such as the back
 * button, bottom bar, loading view and hidden share layout.
 */
@ActivityInject(
    layoutId = R.layout.activity_details_inside
)
/**
 * initListener reads mAdapter and mVideoLayout, which initView creates, so it relies on initView
 * having run first. Otherwise those safe calls would skip silently and the clicks would not be
 * wired.
 */
class DetailsInsideActivity : BaseActivity() {

    /**
     * Content id from the "id" extra; every content, comment, like and favourite request here is
     * keyed by it, and it is also handed to the comment adapter.
     */
    private var mId: String? = null

    /**
     * Comment list adapter. headerView is added to it as a header, so its itemCount is one higher
     * than the number of comments.
     */
    var mAdapter: DetailsInsideAdapter? = null
    /**
     * Last successfully loaded content, null until the first load succeeds; clicks read the author
     * id, content id and favourite state from it.
     */
    var mData: PublicContents? = null
    /**
     * Read from the intent once and not reset later, so every successful content load opens the
     * comment popup when it is true.
     */
    var isComment = false
    /**
     * True between onResume and onPause. The event handlers reload only while it is false, so the
     * events this screen posts after its own actions do not reload it a second time.
     */
    private var isFront = false
    /**
     * One-based page number of the comment list. It is reset to 1 on each content load and moved
     * up and down by the load-more logic.
     */
    private var pageNo = 1

    /**
     * Screen width in pixels, set at the end of initView; it is the width of the long share
     * bitmap.
     */
    private var longPictureWidth = 0
    /**
     * Maximum width that draw picks for the compressed share image. It is halved if that
     * compression runs out of memory.
     */
    private var finalCompressLongPictureWidth = 0
    /**
     * Server follow flag for the author; only the exact value "YES" counts as following.
     */
    private var isFollow: String? = null
    /**
     * Server like flag; only "YES" counts as liked, and the like click toggles on it.
     */
    private var isLike: String? = null

    /**
     * Inflated with no parent and later added to mAdapter as a list header, so it scrolls together
     * with the comments.
     */
    private var headerView: View? = null
    var mContent: TextView? = null
    var mLocationLayout: LinearLayout? = null
    var mLocationTv: TextView? = null
    var mCoverLayout: ConstraintLayout? = null
    var mCoverImg: GlideImageView? = null
    var mCircleIcon: GlideImageView? = null
    var mCircleName: TextView? = null
    private var mLookCircle: TextView? = null
    var mRecycler: RecyclerView? = null
    /**
     * Grid adapter for picture attachments, shown only for "PIC" content.
     */
    var mImageAdapter: DetailsInsideImgAdapter? = null
    var mVideoLayout: RelativeLayout? = null
    var mComments: TextView? = null
    var mNoComments: TextView? = null


    companion object {
        /**
         * Does nothing when context is null. isComment defaults to false, so callers that want the
         * comment box open on arrival must pass true.
         */
        fun startIntent(context: Activity?, id: String?, isComment: Boolean? = false) {
            context?.run {
                Intent(context, DetailsInsideActivity::class.java)
                    .let {
                        it.putExtra("id", id)
                        it.putExtra("isComment", isComment)
                        startActivity(it)
                    }
            }

        }
    }

    /**
     * The extras are read before the adapter and the first request need mId. The header is added
     * to the adapter before publicContents fills it.
     */
    override fun initView() {
        whiteImmersionMode()
        EventBus.getDefault().register(this)

        mId = intent.getStringExtra("id")
        isComment = intent.getBooleanExtra("isComment", false)

        LayoutInflater.from(this).let {
            headerView = it.inflate(R.layout.view_details_inside_header, null)
            // Each lookup only assigns its field when the id exists in the header layout; a
            // missing view leaves the field null, and later uses go through safe calls.
            headerView?.findViewById<TextView>(R.id.content)?.let { view ->
                mContent = view
            }

            headerView?.findViewById<LinearLayout>(R.id.location_layout)?.let { view ->
                mLocationLayout = view
            }

            headerView?.findViewById<TextView>(R.id.location_tv)?.let { view ->
                mLocationTv = view
            }

            headerView?.findViewById<ConstraintLayout>(R.id.cover_layout)?.let { view ->
                mCoverLayout = view
            }

            headerView?.findViewById<GlideImageView>(R.id.cover_img)?.let { view ->
                mCoverImg = view
            }
            headerView?.findViewById<GlideImageView>(R.id.circle_icon)?.let { view ->
                mCircleIcon = view
            }

            headerView?.findViewById<TextView>(R.id.circle_name)?.let { view ->
                mCircleName = view
            }

            headerView?.findViewById<TextView>(R.id.look_circle)?.let { view ->
                mLookCircle = view
            }

            headerView?.findViewById<RecyclerView>(R.id.recycler_view)?.let { view ->
                mRecycler = view
            }
            headerView?.findViewById<RelativeLayout>(R.id.video_layout)?.let { view ->
                mVideoLayout = view
            }

            headerView?.findViewById<TextView>(R.id.comments)?.let { view ->
                mComments = view
            }

            headerView?.findViewById<TextView>(R.id.no_comments)?.let { view ->
                mNoComments = view
            }


            mImageAdapter = DetailsInsideImgAdapter()
            // Three pictures per row.
            mRecycler?.layoutManager = GridLayoutManager(this, 3)
            mRecycler?.adapter = mImageAdapter
            // The preview screen gets the tapped index and the whole content, so it can page
            // through every attachment.
            mImageAdapter?.setOnItemClickListener { _, _, position ->
                PhotoInsideActivity.startIntent(this, position, mData)
            }

        }

        // headerView is not attached to the window yet, so this activity-level lookup finds the
        // comment list in the page layout, not the picture grid in the header.
        findViewById<RecyclerView>(R.id.recycler_view)?.run {
            layoutManager = LinearLayoutManager(this@DetailsInsideActivity)
        }
        mAdapter = DetailsInsideAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
        // Hands mId to the adapter, which uses it in its own per-comment actions.
        mAdapter?.setContentId(mId)

        mAdapter?.loadMoreModule?.loadMoreView = CustomLoadMoreView()
        mAdapter?.loadMoreModule?.isAutoLoadMore = true
        // A first page that does not fill the screen does not trigger an automatic next-page load.
        mAdapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        // The header goes in before the first load so the content appears above the comments even
        // while the list is empty.
        headerView?.let { mAdapter?.addHeaderView(it) }
        publicContents()

        // Set after publicContents is only started; the share bitmap is built only on a later
        // click, and it needs this width by then.
        longPictureWidth = DeviceUtils.getScreenPix(this).widthPixels

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back)?.run {
            setOnClickListener {
                finish()
            }
        }
        // The page number is advanced before the request; publicContentsComments steps it back if
        // that page fails.
        mAdapter?.loadMoreModule?.setOnLoadMoreListener {
            pageNo++
            publicContentsComments(false)
        }

        mAdapter?.setOnCommentsListener(object : DetailsInsideAdapter.OnComments {
            // Deletes a comment on the server and removes the row only after a successful reply.
            override fun onClickDelete(position: Int, id: String) {
                UserRequest.commentsDelete(mId, id, object : DialogCallback<String>(this@DetailsInsideActivity) {
                    override fun onResponse(response: SimpleResponse<String, String>?) {
                        if (response != null && response.isSucceed) {
                            mAdapter?.removeAt(position)
                            // itemCount includes the header. A value above 1 means at least one
                            // comment remains; a null adapter falls back to 1 and shows the empty
                            // state.
                            if ((mAdapter?.itemCount ?: 1) > 1) {
                                mComments?.visibility = View.VISIBLE
                                mNoComments?.visibility = View.GONE
                            } else {
                                mNoComments?.visibility = View.VISIBLE
                                mComments?.visibility = View.GONE
                            }
                        }
                    }
                })
            }

            override fun onClickConfirm() {

            }
        })

        findViewById<TextView>(R.id.follow_btn)?.run {
            setOnClickListener {
                // Not logged in shows the login dialog. Already following asks for confirmation to
                // unfollow. Otherwise the author is followed directly.
                if (!LoginManager.getInstance().isLogin) {
                    CompatApplication.appInstance.showLoginDialog()
                } else if (isFollow == "YES") {
                    showFollowDialog()
                } else {
                    followAuth()
                }

            }
        }

        findViewById<LinearLayout>(R.id.like_layout)?.run {
            setOnClickListener {
                // There is no login check here, unlike the follow and comment buttons.
                if (isLike == "YES") {
                    cancelLike()
                } else {
                    like()
                }
            }
        }

        findViewById<LinearLayout>(R.id.comment_layout)?.run {
            setOnClickListener {
                showCommentPopup()
            }
        }

        findViewById<TextView>(R.id.input_comment)?.run {
            setOnClickListener {
                showCommentPopup()
            }
        }

        mVideoLayout?.run {
            setOnClickListener {
                // The video screen receives the whole content object under this key rather than
                // just a URL.
                startActivity(Intent(this@DetailsInsideActivity, VideoInsideActivity::class.java).apply {
                    putExtra("txlive_info_list", mData)
                })
            }
        }

        findViewById<AppCompatImageView>(R.id.share)?.run {
            setOnClickListener {
                // shareView is kept GONE after each content load, so it has no size. It must be
                // measured and laid out here before draw can read its height.
                layoutView(this@DetailsInsideActivity.findViewById<ScrollView>(R.id.shareView))
                draw(this@DetailsInsideActivity.findViewById<LinearLayout>(R.id.share_layout))
            }
        }

        findViewById<GlideImageView>(R.id.user_icon)?.run {
            setOnClickListener {
                // Tapping your own avatar opens your own profile; tapping anyone else's opens the
                // publisher page for the author id.
                if (LoginManager.getInstance().user?.id == mData?.createdById) {
                    MineActivity.startIntent(this@DetailsInsideActivity)
                } else {
                    PublisherActivity.startIntent(this@DetailsInsideActivity, mData?.createdById.toString())
                }
            }
        }

        findViewById<TextView>(R.id.nick_name)?.run {
            setOnClickListener {
                if (LoginManager.getInstance().user?.id == mData?.createdById) {
                    MineActivity.startIntent(this@DetailsInsideActivity)
                } else {
                    PublisherActivity.startIntent(this@DetailsInsideActivity, mData?.createdById.toString())
                }
            }
        }

        findViewById<AppCompatImageView>(R.id.more)?.run {
            setOnClickListener {
                showMoreDialog(mData)
            }
        }

        // On the no-network state, a retry repeats the full content load, and that load also
        // reloads the first comment page.
        findViewById<LoadingView>(R.id.loadingView).registerNoNetworkRefresh {
            publicContents()
        }
    }

    override fun onResume() {
        super.onResume()
        // Marks the screen as foreground, so the event handlers below stop reloading.
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentEvent) {
        // Another screen posted a comment change; reload only while this screen is in the
        // background.
        if (!isFront) {
            publicContents()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentTwoEvent) {
        if (!isFront) {
            // The count is bumped locally, and then CommentEvent is posted. Because isFront is
            // false here and posting from the main thread with MAIN mode delivers at once, this
            // activity's own CommentEvent handler also runs and reloads the content.
            mData?.commentCount = (mData?.commentCount ?: 0) + 1
            findViewById<TextView>(R.id.comment_tv)?.run {
                text = findViewById<TextView>(R.id.comment_tv).text.toString().toInt().plus(1).toString()
            }
            EventBus.getDefault().post(CommentEvent(1))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(msg: LoginManager.LoginSuccess) {
        // Reloads whether or not the screen is in front, because the like, follow and favourite
        // flags depend on who is logged in.
        publicContents()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFollowAuthChanged(msg: FollowAuth) {
        if (!isFront) {
            publicContents()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavouriteEvent(msg: FavouriteEvent) {
        if (!isFront) {
            publicContents()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLikeEvent(msg: LikeEvent) {
        if (!isFront) {
            publicContents()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView; without it the bus would keep a reference to
        // the destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * First gives the view the full screen size. It then measures with exact screen width and a
     * height that may grow as needed, and lays it out at the measured size so a long layout
     * reports its full height.
     */
    private fun layoutView(v: View) {
        val width = DeviceUtils.getScreenPix(this).widthPixels
        v.layout(0, 0, width, DeviceUtils.getScreenPix(this).heightPixels)
        // 指定整个View的大小 参数是左上角 和右下角的坐标
        val measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        // The measure spec keeps its mode in the top two bits and the size in the low 30.
        // Int.MAX_VALUE shr 2 is 536870911, which fits the size field and acts as an effectively
        // unlimited bound.
        val measuredHeight = View.MeasureSpec.makeMeasureSpec(
            Int.MAX_VALUE shr 2,
            View.MeasureSpec.AT_MOST
        )
        v.measure(measuredWidth, measuredHeight)
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    /**
     * 添加到 ScrollView 中的 LinearLayout 长截图
     * @param view
     */
    private fun draw(view: LinearLayout) { //1.需要生成bitmap的view对象
        // The height comes from the measurement just done by layoutView. If draw were called
        // without it, the height would be whatever the last layout left, possibly zero.
        val linearlayoutH = findViewById<ScrollView>(R.id.shareView).measuredHeight

        //2.生成的bitmap对象
        val bitmap: Bitmap = try {
            // ARGB_8888 uses 4 bytes per pixel; a 1080 x 5000 image needs about 21.6 MB. On
            // OutOfMemoryError the bitmap is made again as RGB_565 at 2 bytes per pixel, about
            // 10.8 MB.
            Bitmap.createBitmap(
                longPictureWidth,
                linearlayoutH, Bitmap.Config.ARGB_8888
            )
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            Bitmap.createBitmap(
                longPictureWidth,
                linearlayoutH, Bitmap.Config.RGB_565
            )
        }

        val canvas = Canvas(bitmap)  //3.canvas对象
        // The image is filled white first, so transparent parts of the layout come out white and
        // not black.
        canvas.drawColor(Color.WHITE)  //4.绘制白色背景


        val paint = Paint()
        //5.设置抗锯齿和抖动
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true

        // A second full-size bitmap of the layout is drawn onto this one, so two long bitmaps
        // exist in memory for a moment.
        canvas.drawBitmap(
            getLinearLayoutBitmap(
                view,
                longPictureWidth, linearlayoutH
            ), 0f,
            0f, paint
        ) //6.开始绘图
        canvas.save() //7.保存到canvas上

        try {
            //8.bitmap保存到本地磁盘上
            val longBitmapPath = ImageUtil.saveBitmapExternalPath(bitmap, this)
            //9.压缩图的保存目录
            val savePath = ImageUtil.getBitmapExternalPath(this)
            // The aspect ratio is read back from the saved file and picks the target width below.
            val ratio =
                ImageUtil.getImageRatio(longBitmapPath)
            var compressPath: String

            //根据长短长图宽高比,适当调整压缩图的宽，
            if (ratio >= 10f) {
                finalCompressLongPictureWidth = 750
            } else if (ratio >= 5f && ratio < 10f) {
                finalCompressLongPictureWidth = 900
            } else {
                finalCompressLongPictureWidth =
                    longPictureWidth
            }

            // The maximum height is set to Int.MAX_VALUE, so only the width limits the output
            // size. A timestamped name keeps each share image distinct.
            try {
                //根据宽，和图片类型 类型压缩质量，权衡于二者之间的尺寸和显示效果
                compressPath = CompressHelper.Builder(this)
                    .setMaxWidth(finalCompressLongPictureWidth.toFloat())  //设置宽
                    .setMaxHeight(Int.MAX_VALUE.toFloat()) // 设置图片的最大高度
                    .setQuality(80).setFileName("shot_" + System.currentTimeMillis()) // 设置输出图像的文件名称。
                    .setCompressFormat(Bitmap.CompressFormat.PNG) // 图片的格式
                    .setDestinationDirectoryPath(savePath) // 设置储存位置
                    .build()
                    .compressToFile(File(longBitmapPath))
                    .absolutePath
            } catch (outOfMemoryError: OutOfMemoryError) {
                /**
                 * 内存不足时，减半宽度并降低压缩质量再次压缩，避免崩溃
                 */
                outOfMemoryError.printStackTrace()
                // For example, 750 becomes 375, and quality drops to 50. This retry has no catch
                // of its own, and the outer block catches only IOException.
                finalCompressLongPictureWidth /= 2
                compressPath = CompressHelper.Builder(this)
                    .setMaxWidth(finalCompressLongPictureWidth.toFloat())  //设置宽
                    .setMaxHeight(Int.MAX_VALUE.toFloat()) // 设置图片的最大高度
                    .setQuality(50) //降低压缩质量
                    .setFileName("shot_" + System.currentTimeMillis()) // 设置输出图像的文件名称。
                    .setCompressFormat(Bitmap.CompressFormat.PNG) // 图片的格式
                    .setDestinationDirectoryPath(savePath) // 设置储存位置
                    .build()
                    .compressToFile(File(longBitmapPath))
                    .absolutePath
            }


            // Shares the current content together with the path of the compressed image.
            CompatApplication.appInstance.showShareDialogUrlPath(mData, compressPath)

            Log.d("TAG", "最终生成的长图路径为：$compressPath")
        } catch (e: IOException) {
            // A save or compression IOException is only printed; no share dialog appears.
            e.printStackTrace()
        }
    }

    /**
     * 保存长图控件并返回长图
     *
     * @param linearLayout
     * @param w
     * @param h
     * @return
     */
    private fun getLinearLayoutBitmap(linearLayout: LinearLayout, w: Int, h: Int): Bitmap {
        // Draws the layout at its laid-out size onto a w x h canvas. draw passes longPictureWidth
        // as w, so the resize that follows targets the same size as the source.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        linearLayout.draw(canvas)
        //宽度调整在view已draw结束后
        return ImageUtil.resizeImage(
            bitmap, longPictureWidth,
            h
        )
    }

    /**
     * Shows the loading view, fetches the content by mId and fills every field of the page and of
     * the hidden share layout. It always ends by reloading the first comment page.
     */
    private fun publicContents() {
        findViewById<LoadingView>(R.id.loadingView).showLoading()
        ContentRequest.publicContents(mId,
            object : DialogCallback<PublicContents>(this@DetailsInsideActivity) {
                override fun onException(e: Exception) {
                    super.onException(e)
                    // A failed request replaces the page with the common error view; the retry
                    // wired in initListener calls this method again.
                    findViewById<LoadingView>(R.id.loadingView).showCommonError("", null)
                }

                override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                    if (response != null) {
                        // When the reply carries no data, the page keeps what it showed before,
                        // but the comment reload below still runs.
                        val data = response.succeed()
                        if (data != null) {
                            mData = data
                            // Authors cannot follow themselves, so the button is hidden on their
                            // own content.
                            if (LoginManager.getInstance().user?.id == data.createdById) {
                                findViewById<TextView>(R.id.follow_btn)?.visibility = View.GONE
                            } else {
                                findViewById<TextView>(R.id.follow_btn)?.visibility = View.VISIBLE
                            }
                            mContent?.text = data.content
                            mLocationTv?.text = data.locationDesc
                            mCoverImg?.load(data.coverUrl)

                            findViewById<GlideImageView>(R.id.user_icon)?.loadCircle(
                                data.createdByAvatar,
                                R.mipmap.ic_launcher
                            )
                            findViewById<TextView>(R.id.nick_name)?.text = data.createdByName
                            findViewById<TextView>(R.id.time)?.text =
                                DateUtils.formatStringDateToString(data.createdOn)
                            // likeCount is shown as the string the server sent, with "0" when it
                            // is null.
                            findViewById<TextView>(R.id.like_tv)?.text = data.likeCount ?: "0"
                            findViewById<TextView>(R.id.comment_tv)?.text =
                                data.commentCount.toString()

                            if (data.like == "YES") {
                                findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                            } else {
                                findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                            }
                            isLike = data.like

                            //图文
                            if (data.type == "PIC") {
                                mRecycler?.visibility = View.VISIBLE
                                mVideoLayout?.visibility = View.GONE
                                mImageAdapter?.setList(data.attachments)
                            } else {
                                mRecycler?.visibility = View.GONE
                                mVideoLayout?.visibility = View.VISIBLE
                            }

                            // Since isComment stays set, reloads caused by events or login also
                            // open the popup again.
                            if (isComment) {
                                showCommentPopup()
                            }

                            // Updates isFollow and restyles the button with the same resources
                            // that followAuth and cancelFollowAuth use, so all three paths look
                            // alike.
                            isFollow = data.follow
                            if (isFollow == "YES") {
                                findViewById<TextView>(R.id.follow_btn).text =
                                    ResUtils.getStringFromResource(R.string.home_followed)
                                findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                                findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
                            } else {
                                findViewById<TextView>(R.id.follow_btn).text =
                                    ResUtils.getStringFromResource(R.string.home_follow)
                                findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                                findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                            }

                            // Without a circle id the circle block is hidden. Otherwise its click
                            // listener is set again on each load and opens the circle captured
                            // from that load.
                            if (data.circleId == null) {
                                mCoverLayout?.visibility = View.GONE
                            } else {
                                mCoverLayout?.visibility = View.VISIBLE
                                mCircleIcon?.loadCircle(data.circleLogoUrl, R.mipmap.ic_launcher_round)
                                mCircleName?.text = data.circleName

                                mCoverLayout?.run {
                                    setOnClickListener {
                                        CircleDetailsActivity.startIntent(
                                            this@DetailsInsideActivity,
                                            data.circleId.toString()
                                        )
                                    }
                                }
                            }

                            if (data.locationDesc.isNullOrEmpty()) {
                                mLocationLayout?.visibility = View.GONE
                            } else {
                                mLocationLayout?.visibility = View.VISIBLE
                            }

                            // Passes the author id to the adapter, which can then mark the
                            // author's comments.
                            mAdapter?.setAuthorId(data.createdById.toString())

                            // These fill the hidden share layout with the same author, time,
                            // circle, text and location as the visible page.
                            findViewById<GlideImageView>(R.id.user_icon_share)?.loadCircle(
                                data.createdByAvatar,
                                R.mipmap.ic_launcher_round
                            )
                            findViewById<TextView>(R.id.nick_name_share)?.text = data.createdByName
                            findViewById<TextView>(R.id.time_share)?.text =
                                DateUtils.formatStringDateToString(data.createdOn)
                            findViewById<TextView>(R.id.circle_name_share)?.text = data.circleName
                            findViewById<TextView>(R.id.content_share)?.text = data.content
                            // The share cover is set to the screen width, so it spans the whole
                            // long image.
                            findViewById<GlideImageView>(R.id.cover_img_share).run {
                                val params = layoutParams
                                params.width = ScreenUtils.getScreenWidth(this@DetailsInsideActivity)
                                layoutParams = params
                            }

                            // The share image uses the first picture of picture content with
                            // attachments; otherwise it falls back to the cover URL.
                            if (data.type == "PIC" && (data.attachments?.size ?: 0) > 0) {
                                findViewById<GlideImageView>(R.id.cover_img_share).load(data.attachments?.get(0)?.attachmentUrl)
                            } else {
                                findViewById<GlideImageView>(R.id.cover_img_share).load(data.coverUrl)
                            }

                            findViewById<TextView>(R.id.location_tv_share)?.text = data.locationDesc
                            if (data.locationDesc.isNullOrEmpty()) {
                                findViewById<LinearLayout>(R.id.location_layout_share)?.visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.location_layout_share)?.visibility = View.VISIBLE
                            }

                            // Hidden again after every load; it is only measured and drawn off
                            // screen when shared.
                            findViewById<View>(R.id.shareView).visibility = View.GONE

                            // The share QR code points to a web page for this content, keyed by
                            // data.id.
                            val contentUrl = "https://www.app-site.example/content.html?id=${data.id}"
                            findViewById<ImageView>(R.id.share_qcode).run {
                                // A 54dp QR code is encoded synchronously on the main thread each
                                // time the content loads.
                                val qrBitmap = QRCodeEncoder.syncEncodeQRCode(contentUrl, DeviceUtils.dip2px(54f))
                                setImageBitmap(qrBitmap)
                            }

                        }
                    }

                    // Reset to page 1 so the refresh below replaces the list, instead of appending
                    // to the page the user had scrolled to.
                    pageNo = 1
                    publicContentsComments(true)
                }

            })
    }

    /**
     * The dialog gets the current favourite flag and whether the viewer is the author. The
     * branches below read the same item, captured when the dialog opened.
     */
    private fun showMoreDialog(item: PublicContents?) {
        var dialog = MoreDialog(this, item?.favourite,
            item?.createdById == LoginManager.getInstance().user?.id)
        dialog.setClickPopListener(object : MoreDialog.OnClickPop {
            override fun onClickDelete() {
                showDeletePopup()
            }

            override fun onClickCollection() {
                // Toggles by the flag at open time. The favourite calls update mData.favourite, so
                // the next dialog sees the new state.
                if (item?.favourite == "YES") {
                    removeFromFavourite()
                } else {
                    addToFavourite()
                }
            }

            override fun onClickReport() {
                // Reports by the author id, not by the content id.
                ReportActivity.startIntent(this@DetailsInsideActivity, mData?.createdById.toString())
            }
        })
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(dialog)
            .show()
    }

    /**
     * Loads one page of 20 comments for mId at pageNo. A refresh replaces the list; a next page is
     * appended.
     */
    fun publicContentsComments(isRefresh: Boolean) {
        ContentRequest.publicContentsComments(mId, pageNo, 20,
            object : DialogCallback<ContentsCommentsResponse>(this) {
                override fun onResponse(response: SimpleResponse<ContentsCommentsResponse, String>?) {
                    if (response != null) {
                        response.succeed()?.run {
                            if (isRefresh) {
                                mAdapter?.setList(records)
                            } else {
                                // A successful reply with null records appends nothing, but the
                                // footer state below is still updated.
                                records?.let { mAdapter?.addData(it) }
                            }

                            // On the last page the load-more footer shows its end state and stops
                            // further loads. Otherwise it resets so the next scroll can trigger
                            // another page.
                            if (current >= pages) {
                                // For example, current 3 of 3 pages ends loading, while current 2
                                // of 3 keeps it open.
                                mAdapter?.loadMoreModule?.loadMoreEnd()
                            } else {
                                mAdapter?.loadMoreModule?.loadMoreComplete()
                            }
                        }

                    }
                    // A failed next page is asked for again on the footer's retry.
                    if (!isRefresh && response?.succeed() == null) {
                        // For example, page 2 fails, pageNo drops back to 1, and the next retry
                        // raises it to 2 again.
                        pageNo--
                        mAdapter?.loadMoreModule?.loadMoreFail()
                    }
                    // Runs after every reply, including failures; the header makes an itemCount of
                    // 1 mean no comments.
                    if ((mAdapter?.itemCount ?: 1) > 1) {
                        mComments?.visibility = View.VISIBLE
                        mNoComments?.visibility = View.GONE
                    } else {
                        mNoComments?.visibility = View.VISIBLE
                        mComments?.visibility = View.GONE
                    }
                }

                override fun onEnd() {
                    super.onEnd()
                    // The loading view shown by publicContents is closed only here, so it stays up
                    // until the comment request has finished too.
                    findViewById<LoadingView>(R.id.loadingView).dismiss()
                }
            })
    }

    private fun like() {
        // The icon, flag and count come from the server reply, not from a local toggle. The
        // LikeEvent goes out while isFront is true, so this screen skips its own reload.
        UserRequest.like(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    response.succeed()?.let {
                        if (it.like == "YES") {
                            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                        } else {
                            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                        }
                        isLike = it.like
                        findViewById<TextView>(R.id.like_tv)?.text = it.likeCount ?: "0"

                        EventBus.getDefault().post(LikeEvent(1))
                    }
                }
            }
        })
    }

    private fun cancelLike() {
        // Mirror of like: the reply decides the icon, the flag and the count.
        UserRequest.cancelLike(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    response.succeed()?.let {
                        if (it.like == "YES") {
                            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.liked)
                        } else {
                            findViewById<AppCompatImageView>(R.id.like_img)?.setImageResource(R.drawable.unlike)
                        }
                        isLike = it.like
                        findViewById<TextView>(R.id.like_tv)?.text = it.likeCount ?: "0"

                        EventBus.getDefault().post(LikeEvent(1))
                    }
                }
            }
        })
    }

    private fun addToFavourite() {
        // Only mData.favourite changes here; nothing on this page shows that flag except the next
        // MoreDialog.
        UserRequest.addToFavourite(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    response.succeed()?.let {
                        mData?.favourite = it.favourite
                        EventBus.getDefault().post(FavouriteEvent(1))
                    }
                }
            }
        })
    }

    private fun removeFromFavourite() {
        // Mirror of addToFavourite, storing the flag the server returns.
        UserRequest.removeFromFavourite(mId, object : DialogCallback<PublicContents>(this, false) {
            override fun onResponse(response: SimpleResponse<PublicContents, String>?) {
                if (response != null) {
                    response.succeed()?.let {
                        mData?.favourite = it.favourite
                        EventBus.getDefault().post(FavouriteEvent(1))
                    }
                }
            }
        })
    }

    private fun authContentsComments(content: String) {
        // The comment text is sent as a form field named "content".
        val args = HashMap<String, String>()
        args["content"] = content

        UserRequest.authContentsComments(mId, args, object : DialogCallback<Comment>(this) {
            override fun onResponse(response: SimpleResponse<Comment, String>?) {
                if (response != null) {
                    response.succeed()?.let {
                        // The new comment is inserted at data index 0, which the adapter shows
                        // directly under the header.
                        mAdapter?.addData(0, it)
                        mData?.commentCount = (mData?.commentCount ?: 0) + 1
                        findViewById<TextView>(R.id.comment_tv)?.run {
                            text = findViewById<TextView>(R.id.comment_tv).text.toString().toInt()
                                .plus(1).toString()
                        }
                        EventBus.getDefault().post(CommentEvent(1))
                    }
                }
                // Recomputed even when posting failed, so the empty state stays accurate.
                if ((mAdapter?.itemCount ?: 1) > 1) {
                    mComments?.visibility = View.VISIBLE
                    mNoComments?.visibility = View.GONE
                } else {
                    mNoComments?.visibility = View.VISIBLE
                    mComments?.visibility = View.GONE
                }
            }
        })
    }

    private fun followAuth() {
        // Follows the author of the loaded content; the button is restyled only after a successful
        // reply.
        UserRequest.followAuth(mData?.createdById.toString(),
            object : DialogCallback<String>(this@DetailsInsideActivity) {
                override fun onResponse(response: SimpleResponse<String, String>?) {
                    if (response != null && response.isSucceed) {
                        // Set locally on success, so the next click on the button opens the
                        // unfollow confirmation.
                        isFollow = "YES"
                        EventBus.getDefault().post(FollowAuth(1))

                        findViewById<TextView>(R.id.follow_btn).run {
                            text = ResUtils.getStringFromResource(R.string.home_followed)
                            setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
                            setTextColor(
                                ResUtils.getColorFromResource(R.color.color_ACACAC)
                            )
                        }
                    }
                }
            })
    }

    private fun cancelFollowAuth() {
        // Unfollows the author. It is reached only through the confirmation in showFollowDialog.
        UserRequest.cancelFollowAuth(mData?.createdById.toString(),
            object : DialogCallback<String>(this@DetailsInsideActivity) {
                override fun onResponse(response: SimpleResponse<String, String>?) {
                    if (response != null && response.isSucceed) {
                        // After this, the next click follows again directly.
                        isFollow = "NO"
                        EventBus.getDefault().post(FollowAuth(1))

                        findViewById<TextView>(R.id.follow_btn).run {
                            text = ResUtils.getStringFromResource(R.string.home_follow)
                            setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
                            setTextColor(
                                ResUtils.getColorFromResource(R.color.color_FF6700)
                            )
                        }
                    }
                }
            })
    }

    fun showCommentPopup() {
        // Commenting requires login; otherwise only the login dialog appears and no popup opens.
        if (!LoginManager.getInstance().isLogin) {
            CompatApplication.appInstance.showLoginDialog()
            return
        }
        var pop = CommentPopup(this)
        pop.setClickPopListener(object : CommentPopup.OnClickPop {
            override fun onClickConfirm(content: String) {
                authContentsComments(content)
                // The popup closes right after the request is sent, without waiting for the reply.
                pop.dismiss()
            }
        })
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(pop)
            .show()
    }

    private fun showFollowDialog() {
        // The confirmation only unfollows; dismissing it leaves the follow unchanged.
        var dialog = FollowDialog(this)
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

    //删除
    private fun authContentsDelete() {
        // On success, posts the deleted content id so other screens can drop it, then closes this
        // screen.
        UserRequest.authContentsDelete(mData?.id.toString(),
            object : DialogCallback<String>(this@DetailsInsideActivity) {
                override fun onResponse(response: SimpleResponse<String, String>?) {
                    if (response?.isSucceed == true) {
                        EventBus.getDefault().post(DeleteEvent(mData?.id.toString()))
                        finish()
                    }
                }
            })
    }

    private fun showDeletePopup() {
        // Deletion runs only after the user confirms in this popup.
        var pop = DeletePopup(this)
        pop.setClickPopListener(object : DeletePopup.OnClickPop {
            override fun onClickItem() {
                authContentsDelete()
            }
        })
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(pop)
            .show()
    }
}
