// Stand-in for LiteAVSDK's TXCLog: writes to the Android log, as TXLog does.
package com.tencent.liteav.basic.log

import com.tencent.rtmp.TXLog

object TXCLog {
    @JvmStatic
    fun i(tag: String?, msg: String?) = TXLog.i(tag, msg)

    @JvmStatic
    fun d(tag: String?, msg: String?) = TXLog.d(tag, msg)
}
