// Stand-in for Tencent qcloud core's QCloudCredentials / QCloudLifecycleCredentials.
package com.tencent.qcloud.core.auth

interface QCloudCredentials {
    val secretId: String
}

interface QCloudLifecycleCredentials : QCloudCredentials {
    val secretKey: String

    /** True while the current time (seconds) lies inside the credentials' key time. */
    fun isValid(): Boolean
}
