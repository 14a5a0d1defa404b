// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope the app registers with
// (the stand-in sends none of them).
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, appKey: String, redirectUrl: String, scope: String)
