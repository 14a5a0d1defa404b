// Stand-in for Tencent COS SDK's CosXmlProgressListener: bytes sent so far and the total.
package com.tencent.cos.xml.listener

fun interface CosXmlProgressListener {
    fun onProgress(complete: Long, target: Long)
}
