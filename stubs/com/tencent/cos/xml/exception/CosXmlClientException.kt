// Stand-in for Tencent COS SDK's CosXmlClientException: a failure on the client side (bad
// arguments, credentials, network), with a ClientErrorCode-style code.
package com.tencent.cos.xml.exception

class CosXmlClientException(val errorCode: Int, message: String?, cause: Throwable? = null) :
    Exception(message, cause) {

    companion object {
        const val INVALID_ARGUMENT = 10000
        const val INVALID_CREDENTIALS = 10001
        const val SINK_SOURCE_NOT_FOUND = 10003
        const val POOR_NETWORK = 20001
    }
}
