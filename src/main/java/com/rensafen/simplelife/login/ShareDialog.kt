/*
 * Builds and sends share requests to WeChat or Weibo from a bottom popup. onCreate creates the
 * WeChat API, registers the Weibo API and wires three buttons. Both share handlers read imagePath
 * and url when clicked, so changing those fields after construction changes what gets shared. A
 * non-null imagePath is sent as an image. Otherwise a web page card with a bundled thumbnail is
 * sent. The WeChat handler always dismisses the popup, while the Weibo handler dismisses it only
 * when the Weibo app is found and otherwise shows a toast.
 */
package com.rensafen.simplelife.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.TextView
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ToastUtil
import com.yanzhenjie.permission.FileProvider
import com.zwlee.xpopup.core.BottomPopupView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Bottom popup that shares to WeChat or Weibo. A non-null imagePath is an image file path and is
 * shared as a picture. When it is null, a web page link is shared instead, using url or the
 * default link if url is null or empty.
 */
class ShareDialog @JvmOverloads constructor(context: Activity, var imagePath: String? = null, var url: String? = null) : BottomPopupView(context) {

    /**
     * Holds the Activity under the name context, with a renamed JVM getter so it does not clash
     * with the inherited getContext.
     */
    @get:JvmName("getContext_2")
    var context: Activity = context
    /**
     * Both API fields stay null until onCreate runs, and the handlers call them through ?. so a
     * null API sends nothing.
     */
    private var api: IWXAPI? = null
    private var mWBAPI: IWBAPI? = null
    /**
     * Edge length of the thumbnail in pixels; a 1200x800 image becomes 150x150, because the aspect
     * ratio is not kept.
     */
    private val THUMB_SIZE = 150

    override fun onCreate() {
        api = WXAPIFactory.createWXAPI(context, LoginDialog.WX_APP_ID, false)

        val authInfo = AuthInfo(context, LoginDialog.WB_APP_KEY, "https://api.weibo.com/oauth2/default.html", "")

        mWBAPI = WBAPIFactory.createWBAPI(context)
        // The Weibo handler below checks installation and shares through this registered instance.
        mWBAPI?.registerApp(context, authInfo)

        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.WXShare).setOnClickListener {
            if (imagePath != null){
                // The content uri is used only when both checks pass; if either fails, the raw
                // file path is sent instead.
                if (checkVersionValid() && checkAndroidNotBelowN()) {
            /*
             * 当运行环境为Android 7.0（API Level 24）及以上版本时，por路径不能由file://形式直接传递给Content Provider， 改由Content Provider开始分享
             * 若不支持微信 7.0 版本
             * 此处仍旧使用 file:///... 的方式分享
             */
            val image = File(imagePath)
            // getFileUri returns null for a file that does not exist, so imagePath on the object
            // is null in that case.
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
            }else{
                val webpage = WXWebpageObject()
                // An empty url is treated like null and falls back to the default link.
                webpage.webpageUrl = if (url.isNullOrEmpty())"https://www.shareapp.example/" else url
                val msg = WXMediaMessage(webpage)
                msg.title = "德国小生活 "
                msg.description = "德国小生活"

                var bmp = BitmapFactory.decodeResource(resources, R.drawable.ic_share_108)
                // The decoded resource bitmap is recycled inside bmpToByteArray and must not be
                // used afterwards.
                msg.thumbData = bmpToByteArray(bmp, true)

                val req = SendMessageToWX.Req()
                // A fixed transaction id that does not depend on the time, so every link share
                // uses the same value.
                req.transaction = (-12986757).toString()
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession
                api?.sendReq(req)
            }

            dismiss()
        }

        findViewById<TextView>(R.id.WBShare).setOnClickListener {
            // When the Weibo app is not installed, nothing is sent and the popup stays open.
            if (mWBAPI != null && mWBAPI!!.isWBAppInstalled) {
            val message = WeiboMultiMessage()

            if (imagePath != null){
                val imageObject = ImageObject()
                // decodeFile returns null for a missing or undecodable file, and that null is
                // passed straight to setImageData.
                imageObject.setImageData(BitmapFactory.decodeFile(imagePath))
                message.imageObject = imageObject
            } else {

                val webpage = WebpageObject()

                webpage.identify = UUID.randomUUID().toString()
                webpage.title = "德国小生活"
                webpage.description = "德国小生活"

                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_share_108)
                val baos = ByteArrayOutputStream()
                try {
                    // Weibo thumbnails are JPEG at quality 85, while the WeChat paths use PNG
                    // through bmpToByteArray.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                    webpage.thumbData = baos.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        baos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                webpage.actionUrl = if (url.isNullOrEmpty()) "https://www.shareapp.example/" else url
                webpage.defaultText = "分享网\u2eda"
                message.mediaObject = webpage
            }

            mWBAPI?.shareMessage(message, true)
            dismiss()
            } else {
                ToastUtil.showToast("手机没有安装微博app")
            }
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
     * This layout must contain the cancelView, WXShare and WBShare TextViews that onCreate looks
     * up.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_share
    }
}
