// Stand-in for Tencent UGCKit's UGCKit entry: keeps the application context, set by init().
package com.tencent.qcloud.ugckit

import android.content.Context

object UGCKit {
    private var appContext: Context? = null

    /** Called once by the Application (CompatApplication.onCreate). */
    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppContext(): Context =
        appContext ?: throw IllegalStateException("UGCKit.init(Context) has not been called")
}
