// Stand-in for LiteAVSDK's TXCLog: writes to the Android log.
package com.tencent.liteav.basic.log

import android.util.Log

object TXCLog {
    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "")
    }
}
