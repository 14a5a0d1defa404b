// Stand-in for Tencent COS SDK's TransferManager: upload() starts sending the local file to the
// backend stand-in (see COSXMLUploadTask).
package com.tencent.cos.xml.transfer

import com.tencent.cos.xml.CosXmlService

/**
 * bucket and uploadId are ignored, unlike in the SDK.
 */
class TransferManager(private val cosXmlService: CosXmlService, config: TransferConfig) {

    /** Starts at once; listeners set right after this returns still get every callback. */
    fun upload(bucket: String?, cosPath: String?, srcPath: String, uploadId: String?): COSXMLUploadTask =
        COSXMLUploadTask(cosXmlService, cosPath, srcPath).also { it.start() }
}
