/*
 * Renders a shared post as one tall image and saves it as a compressed PNG, returning the file
 * path. setData fills the inflated share layout with the post's author, time, text, cover image,
 * location and a QR code. doShareImage then measures and lays out the layout's ScrollView at
 * screen width, which stays hidden, and draws the inner LinearLayout into a bitmap. The bitmap is
 * saved, then compressed to a width chosen from its image ratio. layoutView sets longPictureWidth
 * and the measured height that draw reads, so it must run first.
 */
package com.rensafen.simplelife.home.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.luck.picture.lib.tools.ScreenUtils
import com.luckchoudog.zxing.QRCodeEncoder
import com.nanchen.compresshelper.CompressHelper
import com.sunfusheng.GlideImageView
import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.utils.picture.ImageUtil
import com.zwlee.utilcode.DateUtils
import com.zwlee.utilcode.DeviceUtils

import java.io.File
import java.io.IOException

class SharePictureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Screen width in pixels, set by layoutView; the width of every bitmap made here.
     */
    private var longPictureWidth: Int = 0
    /**
     * Maximum width handed to the compressor; halved again if compression runs out of memory.
     */
    private var finalCompressLongPictureWidth: Int = 0

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // With attachToRoot true, inflate returns this view, so these FrameLayout params apply to
        // the view itself.
        LayoutInflater.from(context).inflate(R.layout.view_share, this, true).layoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        // Being clickable makes the view consume touches that reach it.
        isClickable = true
        visibility = View.GONE
    }


    fun setData(it: PublicContents) {
        findViewById<GlideImageView>(R.id.user_icon_share)?.loadCircle(it.createdByAvatar)
        findViewById<TextView>(R.id.nick_name_share)?.text = it.createdByName
        findViewById<TextView>(R.id.time_share)?.text = DateUtils.formatStringDateToString(it.createdOn)
        findViewById<TextView>(R.id.circle_name_share)?.text = it.circleName
        findViewById<TextView>(R.id.content_share)?.text = it.content

        // Widens the cover image to the full screen width before its picture is loaded.
        val layoutParams = findViewById<GlideImageView>(R.id.cover_img_share).layoutParams
        layoutParams.width = ScreenUtils.getScreenWidth(CompatApplication.topActivity)
        findViewById<GlideImageView>(R.id.cover_img_share).layoutParams = layoutParams

        // The elvis operator binds tighter than the comparison, so this tests (size or 0) > 0: a
        // PIC post with no attachment list falls back to coverUrl.
        if (it.type == "PIC" && it.attachments?.size ?: 0 > 0) {
            findViewById<GlideImageView>(R.id.cover_img_share).load(it.attachments?.get(0)?.attachmentUrl)
        } else {
            findViewById<GlideImageView>(R.id.cover_img_share).load(it.coverUrl)
        }

        findViewById<TextView>(R.id.location_tv_share)?.text = it.locationDesc

        // The literal "Unknown" is treated like a missing location, and the row is hidden.
        if (it.locationDesc.isNullOrEmpty() || it.locationDesc == "Unknown") {
            findViewById<LinearLayout>(R.id.location_layout_share)?.visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.location_layout_share)?.visibility = View.VISIBLE
        }
        // The ScrollView is never shown; doShareImage lays it out by hand and draws it off screen.
        findViewById<ScrollView>(R.id.shareView).visibility = View.GONE

        val codeUrl = "https://www.app.example/content.html?id=${it.id}"
        // The QR code encodes a link built from the post id, sized 54dp converted to pixels.
        val  qrBitmap = QRCodeEncoder.syncEncodeQRCode(codeUrl,DeviceUtils.dip2px(54f));
        findViewById<ImageView>(R.id.share_qcode).setImageBitmap(qrBitmap);

    }

    /**
     * 布局View
     */
    private fun layoutView(view: View) {
        // 固定长图的宽度
        longPictureWidth = DeviceUtils.getScreenPix(CompatApplication.topActivity).widthPixels
        // A first layout at full screen size, replaced by the measured layout below.
        view.layout(
            0, 0, DeviceUtils.getScreenPix(CompatApplication.topActivity).widthPixels,
            DeviceUtils.getScreenPix(CompatApplication.topActivity).heightPixels
        )
        val measuredWidth: Int =
            View.MeasureSpec.makeMeasureSpec(
                DeviceUtils.getScreenPix(CompatApplication.topActivity).widthPixels,
                View.MeasureSpec.EXACTLY
            )
        // Int.MAX_VALUE shr 2 (536870911) still fits the 30-bit size field of a MeasureSpec, so
        // AT_MOST lets the height follow the content with an effectively unlimited cap.
        val measuredHeight: Int =
            View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        view.measure(measuredWidth, measuredHeight)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    private fun draw(view: LinearLayout): String {
        // 截取布局的高度
        val tempLongPictureHeight = findViewById<ScrollView>(R.id.shareView).measuredHeight
        // The height is the ScrollView's measured height, so layoutView must already have run.
        val bitmap: Bitmap = try {
            Bitmap.createBitmap(longPictureWidth, tempLongPictureHeight, Bitmap.Config.ARGB_8888)
        } catch (pictureOutOfMemory: OutOfMemoryError) {
            pictureOutOfMemory.printStackTrace()
            // If ARGB_8888 runs out of memory, RGB_565 uses two bytes per pixel instead of four
            // and has no alpha.
            Bitmap.createBitmap(longPictureWidth, tempLongPictureHeight, Bitmap.Config.RGB_565)
        }
        val canvas = Canvas(bitmap)
        // The white fill shows through wherever the drawn layout is transparent.
        canvas.drawColor(Color.WHITE)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.isFilterBitmap = true
        canvas.drawBitmap(
            getLinearLayoutBitmap(
                view, longPictureWidth,
                tempLongPictureHeight
            ), 0f, 0f, paint
        )
        canvas.save()
        return try {
            val outPutFilePath = ImageUtil.saveBitmapExternalPath(bitmap, context)
            val compressPath = ImageUtil.getBitmapExternalPath(context)
            val imageRatio = ImageUtil.getImageRatio(outPutFilePath)
            // Picks the target width from the saved image's ratio: 12 gives 750, 7 gives 900, 3
            // keeps the screen width.
            finalCompressLongPictureWidth = when {
                imageRatio >= 10f -> 750
                imageRatio >= 5f && imageRatio < 10f -> 900
                else -> longPictureWidth
            }
            val compressLongPicPath: String = try {
                CompressHelper.Builder(context)
                    .setMaxWidth(finalCompressLongPictureWidth.toFloat())
                    .setMaxHeight(Int.MAX_VALUE.toFloat())
                    .setQuality(80)
                    .setFileName("shot_" + System.currentTimeMillis())
                    .setCompressFormat(Bitmap.CompressFormat.PNG)
                    .setDestinationDirectoryPath(compressPath)
                    .build()
                    .compressToFile(File(outPutFilePath))
                    .absolutePath
            } catch (oom: OutOfMemoryError) {
                // The retry halves the width (750 becomes 375) and lowers quality from 80 to 50. A
                // second OutOfMemoryError is not caught.
                oom.printStackTrace()
                // 宽度缩小
                finalCompressLongPictureWidth /= 2
                CompressHelper.Builder(context)
                    .setMaxWidth(finalCompressLongPictureWidth.toFloat())
                    .setMaxHeight(Int.MAX_VALUE.toFloat())
                    .setQuality(50)
                    .setFileName("shot_" + System.currentTimeMillis())
                    .setCompressFormat(Bitmap.CompressFormat.PNG)
                    .setDestinationDirectoryPath(compressPath)
                    .build()
                    .compressToFile(File(outPutFilePath))
                    .absolutePath
            }
            BuglyLog.e("TAG", "最终生成的长图路径为：$compressLongPicPath")
            compressLongPicPath
        } catch (e: IOException) {
            // An IOException from saving or compressing is printed, and the method returns an
            // empty string in place of a path.
            e.printStackTrace()
            ""
        }
    }

    /**
     * Draws the layout as it currently stands onto a w×h ARGB bitmap. It then scales that bitmap
     * to longPictureWidth by h through ImageUtil.
     */
    private fun getLinearLayoutBitmap(
            linearLayout: LinearLayout, w: Int, h: Int
    ): Bitmap {
        val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        linearLayout.draw(c)
        return ImageUtil.resizeImage(bitmap, longPictureWidth, h)
    }

    /**
     * Returns the path of the compressed image, or an empty string when saving fails. It reads
     * whatever content setData last placed in the layout.
     */
    fun doShareImage(): String {
        //静态布局view
        val scrollView = findViewById<ScrollView>(R.id.shareView)
        layoutView(scrollView)
        val layout = findViewById<LinearLayout>(R.id.share_layout)
        //截图保存图片
        val imgPath = draw(layout)
        return imgPath
    }
}
