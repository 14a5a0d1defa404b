// Stand-in for TPNS's XGPushManager: no push service can be reached from here, so registerPush
// answers, on the main thread, with a failure and says so (no token is made up).
package com.tencent.android.tpush

import android.content.Context
import android.os.Handler
import android.os.Looper

object XGPushManager {
    const val ERROR_NO_PUSH_SERVICE = -1

    @JvmStatic
    fun registerPush(context: Context, callback: XGIOperateCallback?) {
        // Always fails, where TPNS's registerPush gives the device token through onSuccess.
        Handler(Looper.getMainLooper()).post {
            callback?.onFail(null, ERROR_NO_PUSH_SERVICE, "no push service is reachable: TPNS registration is unavailable")
        }
    }
}
