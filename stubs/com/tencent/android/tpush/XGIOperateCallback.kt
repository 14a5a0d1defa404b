// Stand-in for TPNS's XGIOperateCallback.
package com.tencent.android.tpush

interface XGIOperateCallback {
    fun onSuccess(data: Any?, flag: Int)
    fun onFail(data: Any?, errCode: Int, msg: String?)
}
