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
        private var authListener: WbAuthListener? = null

        /** Nothing of the registration is sent: the sign-in is the Weibo app's own screen. */
        override fun registerApp(context: Context, authInfo: AuthInfo) {
        }

        override val isWBAppInstalled: Boolean
            get() = try {
                activity.packageManager.getPackageInfo(WEIBO_PACKAGE, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        // clientOnly is ignored here: without the Weibo app this stub only logs, where the SDK
        // with clientOnly false can share through a web page instead.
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

        /** Opens the Weibo app for a result; without it, the listener gets onError. */
        override fun authorize(activity: Activity, listener: WbAuthListener) {
            // A launch intent starts a new task, which could not answer a result.
            val intent = activity.packageManager.getLaunchIntentForPackage(WEIBO_PACKAGE)?.setFlags(0)
            // Without the Weibo app this stub reports onError at once, where the SDK's authorize
            // falls back to a web sign-in.
            if (intent == null) {
                listener.onError(UiError())
                return
            }
            authListener = listener
            activity.startActivityForResult(intent, SIGN_IN_REQUEST)
        }

        /** The Weibo app answers with the user's id and access token under EXTRA_UID and EXTRA_ACCESS_TOKEN. */
        override fun authorizeCallback(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != SIGN_IN_REQUEST) return
            val listener = authListener ?: return
            authListener = null
            val uid = data?.getStringExtra(EXTRA_UID)
            val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN)
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                resultCode == Activity.RESULT_OK && !uid.isNullOrEmpty() && !token.isNullOrEmpty() ->
                    listener.onComplete(Oauth2AccessToken(uid, token))
                else -> listener.onError(UiError())
            }
        }
    }

    const val EXTRA_UID = "uid"
    const val EXTRA_ACCESS_TOKEN = "accessToken"
    private const val SIGN_IN_REQUEST = 7001
    private const val WEIBO_PACKAGE = "com.sina.weibo"
    private const val TAG = "WBAPI"
}
