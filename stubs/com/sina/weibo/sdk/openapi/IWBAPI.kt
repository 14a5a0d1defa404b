// Stand-in for the Weibo SDK's IWBAPI.
package com.sina.weibo.sdk.openapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.WbAuthListener

interface IWBAPI {
    fun registerApp(context: Context, authInfo: AuthInfo)

    /** True only when the Weibo app (com.sina.weibo) is installed. */
    val isWBAppInstalled: Boolean

    /** Hands the message to the Weibo app through an ACTION_SEND intent. */
    fun shareMessage(message: WeiboMultiMessage, clientOnly: Boolean)

    /** Starts the Weibo app's sign-in; without it, the listener gets onError. */
    fun authorize(activity: Activity, listener: WbAuthListener)

    /** Hands the Weibo app's sign-in answer (from onActivityResult) to the authorize listener. */
    fun authorizeCallback(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
