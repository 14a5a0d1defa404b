// Stand-in for Tencent COS SDK's CosXmlService: the context, config and credential provider that
// the TransferManager stand-in uploads with.
package com.tencent.cos.xml

import android.content.Context
import com.tencent.qcloud.core.auth.QCloudCredentialProvider

class CosXmlService(
    context: Context,
    val config: CosXmlServiceConfig,
    val credentialProvider: QCloudCredentialProvider
) {
    val context: Context = context.applicationContext ?: context
}
