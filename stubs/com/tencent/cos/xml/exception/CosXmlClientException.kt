// Stand-in for Tencent COS SDK's CosXmlClientException: a failure on the client side (file,
// credentials, network). The app reads a code; the stand-in's failures all carry -1.
package com.tencent.cos.xml.exception

class CosXmlClientException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    val errorCode = -1
}
