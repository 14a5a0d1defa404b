// Stand-in for Tencent qcloud core's BasicLifecycleCredentialProvider: caches the credentials that
// fetchNewCredentials() returns and fetches new ones once they are no longer valid.
package com.tencent.qcloud.core.auth

abstract class BasicLifecycleCredentialProvider : QCloudCredentialProvider {

    private var credentials: QCloudLifecycleCredentials? = null

    protected abstract fun fetchNewCredentials(): QCloudLifecycleCredentials

    @Synchronized
    override fun getCredentials(): QCloudCredentials {
        val current = credentials
        if (current != null && current.isValid()) return current
        return fetchNewCredentials().also { credentials = it }
    }
}
