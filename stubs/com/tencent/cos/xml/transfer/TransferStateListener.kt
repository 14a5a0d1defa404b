// Stand-in for Tencent COS SDK's TransferStateListener.
package com.tencent.cos.xml.transfer

fun interface TransferStateListener {
    fun onStateChanged(state: TransferState)
}
