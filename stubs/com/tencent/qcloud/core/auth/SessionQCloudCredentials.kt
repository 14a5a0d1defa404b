// Stand-in for Tencent qcloud core's SessionQCloudCredentials: temporary (STS) credentials with a
// session token; times are in seconds.
package com.tencent.qcloud.core.auth

class SessionQCloudCredentials(
    override val secretId: String,
    override val secretKey: String,
    val token: String,
    val beginTime: Long,
    val expiredTime: Long
) : QCloudLifecycleCredentials {

    override fun isValid(): Boolean {
        val now = System.currentTimeMillis() / 1000
        return now in beginTime until expiredTime
    }
}
