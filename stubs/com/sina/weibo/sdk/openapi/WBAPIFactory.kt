// Stand-in for the Weibo SDK's WBAPIFactory and its IWBAPI: talks to the Weibo app (com.sina.weibo)
// through intents when it is installed; nothing else can reach Weibo from here.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError

object WBAPIFactory {
    @JvmStatic
    fun createWBAPI(activity: Activity): IWBAPI = WbApi(activity)

    private class WbApi(private val activity: Activity) : IWBAPI {
        private var authInfo: AuthInfo? = null
        private var authListener: WbAuthListener? = null

        override fun registerApp(context: Context, authInfo: AuthInfo) {
            this.authInfo = authInfo
        }

        override val isWBAppInstalled: Boolean
            get() = try {
                activity.packageManager.getPackageInfo(WEIBO_PACKAGE, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        override fun shareMessage(message: WeiboMultiMessage, clientOnly: Boolean) {
            if (!isWBAppInstalled) {
                Log.w(TAG, "shareMessage: the Weibo app is not installed")
                return
            }
            val intent = Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
            val image = message.imageObject?.imageData
            if (image != null) {
                val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                val uri = MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "weibo_share", null)
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            } else {
                val media = message.mediaObject
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, media?.title)
                val text = listOfNotNull(media?.title, media?.description, (media as? WebpageObject)?.defaultText, media?.actionUrl)
                intent.putExtra(Intent.EXTRA_TEXT, text.joinToString(" "))
            }
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "shareMessage: Weibo does not accept shares", e)
            }
        }

        override fun authorize(activity: Activity, listener: WbAuthListener) {
            val info = authInfo
            if (!isWBAppInstalled) {
                listener.onError(UiError(-1, "the Weibo app is not installed", "Weibo sign-in needs the Weibo app"))
                return
            }
            authListener = listener
            val intent = Intent().setClassName(WEIBO_PACKAGE, "com.sina.weibo.SSOActivity")
                .putExtra("appKey", info?.appKey)
                .putExtra("redirectUri", info?.redirectUrl)
                .putExtra("scope", info?.scope)
                .putExtra("packagename", activity.packageName)
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_SSO)
            } catch (e: ActivityNotFoundException) {
                authListener = null
                listener.onError(UiError(-1, "the Weibo app cannot sign in", e.toString()))
            }
        }

        override fun authorizeCallback(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_CODE_SSO) return
            val listener = authListener ?: return
            authListener = null
            val uid = data?.getStringExtra("uid")
            val token = data?.getStringExtra("access_token")
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                resultCode == Activity.RESULT_OK && !uid.isNullOrEmpty() && !token.isNullOrEmpty() -> {
                    val expiresIn = data?.getStringExtra("expires_in")?.toLongOrNull() ?: 0L
                    listener.onComplete(
                        Oauth2AccessToken(uid, token, data?.getStringExtra("refresh_token"), System.currentTimeMillis() + expiresIn * 1000)
                    )
                }
                else -> listener.onError(UiError(resultCode, data?.getStringExtra("error") ?: "Weibo sign-in failed", data?.getStringExtra("error_description")))
            }
        }
    }

    const val REQUEST_CODE_SSO = 32973
    private const val WEIBO_PACKAGE = "com.sina.weibo"
    private const val TAG = "WBAPI"
}
