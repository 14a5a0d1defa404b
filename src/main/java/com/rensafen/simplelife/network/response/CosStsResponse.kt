/*
 * Serializable holder for bucket info, CDN strings, a nested Credentials object and start and
 * expiry times; every property is nullable.
 */
package com.rensafen.simplelife.network.response

class CosStsResponse: java.io.Serializable {


    var bucketInfo: BucketInfo? = null
    var cdn: String? = null
    var credentials: Credentials? = null
    var defaultCdn: String? = null
    var expiration: String? = null
    var expiredTime: Long? = null
    var key: String? = null
    var requestId: String? = null
    var startTime: Long? = null
}
