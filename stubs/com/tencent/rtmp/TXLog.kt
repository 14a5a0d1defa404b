// Stand-in for LiteAVSDK's TXLog: writes to the Android log.
package com.tencent.rtmp

import android.util.Log

object TXLog {
    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg ?: "")
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "")
    }
}
