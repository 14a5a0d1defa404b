/*
 * Sends WeChat shares from a bottom popup that offers a photo option and a link option. onCreate
 * creates the API, hides share_photo when isUrlOnly is true and wires the buttons. Each handler
 * reads imagePath, url and title when clicked. share_photo sends the image when imagePath is
 * non-empty, picking a content uri or the raw path, and sends the link otherwise. Both share
 * handlers dismiss the popup after sending.
 */
package com.rensafen.simplelife.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.View
import android.widget.TextView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.rensafen.simplelife.R
import com.yanzhenjie.permission.FileProvider
import com.zwlee.xpopup.core.BottomPopupView
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * WeChat-only share popup. share_photo sends the image at imagePath, or the link when the path is
 * null or empty. share_link always sends the link. isUrlOnly hides the photo option.
 */
class ShareWXDialog @JvmOverloads constructor(
    context: Activity,
    var imagePath: String? = null,
    var url: String? = null,
    var title: String? = null,
    var isUrlOnly: Boolean = false
) : BottomPopupView(context) {
    /**
     * Holds the Activity under the name context, with a renamed JVM getter so it does not clash
     * with the inherited getContext.
     */
    @get:JvmName("getContext_2")
    var context: Activity = context
    /**
     * Null until onCreate runs, and every send goes through ?. so a null API sends nothing.
     */
    private var api: IWXAPI? = null
    /**
     * Edge length of the thumbnail in pixels; the image is scaled to 150x150 whatever its aspect
     * ratio.
     */
    private val THUMB_SIZE = 150

    override fun onCreate() {
        api = WXAPIFactory.createWXAPI(context, LoginDialog.WX_APP_ID, false)
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }

        // Only the button is hidden; its click listener is still set below.
        if (isUrlOnly) {
            findViewById<TextView>(R.id.share_photo).visibility = View.GONE
        }

        findViewById<TextView>(R.id.share_photo).setOnClickListener {
            // An empty path is treated like null here, so "" shares the link instead of an image.
            if (!imagePath.isNullOrEmpty()) {
                if (checkVersionValid() && checkAndroidNotBelowN()) {
                    /*
                     * 当运行环境为Android 7.0（API Level 24）及以上版本时，por路径不能由file://形式直接传递给Content Provider， 改由Content Provider开始分享
                     * 若不支持微信 7.0 版本
                     * 此处仍旧使用 file:///... 的方式分享
                     */
                    val image = File(imagePath)
                    // getFileUri returns null for a file that does not exist, so imagePath on the
                    // object is null in that case.
                    val imageUri = getFileUri(context, image)
                    val imageObj = WXImageObject()
                    imageObj.imagePath = imageUri

                    val msg = WXMediaMessage()
                    msg.mediaObject = imageObj

                    val req = SendMessageToWX.Req()
                    // The transaction id is "img" followed by the current time in milliseconds.
                    req.transaction = buildTransaction("img")
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession
                    api?.sendReq(req)
                } else {
                    val imageObj = WXImageObject()
                    imageObj.imagePath = imagePath

                    val msg = WXMediaMessage()

                    msg.mediaObject = imageObj

                    // A missing or undecodable file decodes to null and is sent without a thumbnail.
                    BitmapFactory.decodeFile(imagePath)?.let { bmp ->
                        val thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true)
                        // The full bitmap is recycled right after scaling, and bmpToByteArray then
                        // recycles the scaled copy too.
                        bmp.recycle()
                        msg.thumbData = bmpToByteArray(thumbBmp, true)
                    }

                    val req = SendMessageToWX.Req()
                    req.transaction = buildTransaction("img")
                    req.message = msg
                    req.scene = SendMessageToWX.Req.WXSceneSession
                    api?.sendReq(req)
                }
            } else {
                val webpage = WXWebpageObject()
                // An empty url is treated like null and falls back to the default link.
                webpage.webpageUrl = if (url.isNullOrEmpty()) "https://www.shareapp.example/" else url
                val msg = WXMediaMessage(webpage)
                // Only a null title falls back to the default; an empty title is sent as it is.
                msg.title = title ?: "德国小生活"
                msg.description = "小生活APP用心记录每一刻"

                val bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_share_108)
                msg.thumbData = bmpToByteArray(bmp, true)

                val req = SendMessageToWX.Req()
                // A fixed transaction id that does not depend on the time, shared by both link
                // paths.
                req.transaction = (-12986757).toString()
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession
                api?.sendReq(req)
            }

            dismiss()
        }

        // imagePath is ignored here. This always sends the web page link.
        findViewById<TextView>(R.id.share_link).setOnClickListener {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = if (url.isNullOrEmpty()) "https://www.shareapp.example/" else url
            val msg = WXMediaMessage(webpage)
            msg.title = title ?: "德国小生活"
            msg.description = "小生活APP用心记录每一刻"

            val bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_share_108)
            // The decoded resource bitmap is recycled inside bmpToByteArray and must not be used
            // afterwards.
            msg.thumbData = bmpToByteArray(bmp, true)

            val req = SendMessageToWX.Req()
            req.transaction = (-12986757).toString()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession
            api?.sendReq(req)

            dismiss()
        }
    }

    /**
     * Compresses to PNG, where the quality of 100 has no effect, and copies the bytes out. The
     * bitmap is recycled only after compress has written them, so callers passing true must not
     * touch it again.
     */
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }

        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * A null type gives only the milliseconds; otherwise the type is put in front, as in "img"
     * plus the milliseconds.
     */
    private fun buildTransaction(type: String?): String {
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    private fun checkVersionValid(): Boolean {
        // 判断当前版本是否支持 强制转换 file:// 为 content:// 分享
        val wxSdkVersion = api?.wxAppSupportAPI ?: 0
        // Compares the installed app's reported API level with a fixed threshold; without an API
        // the level is 0 and the check fails.
        return wxSdkVersion >= 0x27000D00
    }

    private fun checkAndroidNotBelowN(): Boolean {
        // Android 是否 版本不低于 7.0
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    /**
     * Returns null for a null or missing file. Otherwise it builds a content uri through the
     * fileprovider authority, grants com.tencent.mm read access to it and returns it as a string.
     */
    private fun getFileUri(context: Context, file: File?): String? {
        if (file == null || !file.exists()) {
            return null
        }

        val uri = FileProvider.getUriForFile(context, "com.rensafen.simplelife.fileprovider", file)
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    /**
     * This layout must contain the cancelView, share_photo and share_link TextViews that onCreate
     * looks up.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_share_wx
    }
}
