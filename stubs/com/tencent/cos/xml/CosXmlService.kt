// Stand-in for Tencent COS SDK's CosXmlService: the credential provider that the TransferManager
// stand-in uploads with.
package com.tencent.cos.xml

import android.content.Context
import com.tencent.qcloud.core.auth.QCloudCredentialProvider

/**
 * Ignores context and config, which the SDK's service uses for its region and endpoint.
 */
class CosXmlService(context: Context, config: CosXmlServiceConfig, val credentialProvider: QCloudCredentialProvider)
