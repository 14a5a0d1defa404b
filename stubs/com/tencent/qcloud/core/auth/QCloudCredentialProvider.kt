// Stand-in for Tencent qcloud core's QCloudCredentialProvider.
package com.tencent.qcloud.core.auth

interface QCloudCredentialProvider {
    fun getCredentials(): QCloudCredentials
}
