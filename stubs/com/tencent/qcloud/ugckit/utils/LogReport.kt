// Stand-in for Tencent UGCKit's LogReport: the play success/failure reports go to the Android log.
package com.tencent.qcloud.ugckit.utils

import android.util.Log

class LogReport private constructor() {

    fun reportVodPlaySucc(event: Int) {
        Log.i(TAG, "vod play succeeded, event=$event")
    }

    fun reportVodPlayFail(event: Int) {
        Log.w(TAG, "vod play failed, event=$event")
    }

    companion object {
        private const val TAG = "LogReport"
        private val instance = LogReport()

        @JvmStatic
        fun getInstance(): LogReport = instance
    }
}
