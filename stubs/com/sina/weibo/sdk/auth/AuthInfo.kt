// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope of the app.
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, val appKey: String, val redirectUrl: String, val scope: String) {
    val packageName: String = context.packageName
}
