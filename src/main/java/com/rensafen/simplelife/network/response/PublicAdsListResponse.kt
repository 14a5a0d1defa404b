/*
 * Mutable, Serializable record of one ad entry; every property is nullable, and most are strings,
 * including counts and creator ids.
 */
package com.rensafen.simplelife.network.response

class PublicAdsListResponse: java.io.Serializable {
    var adType: String? = null
    var coverUrl: String? = null
    var createdById: String? = null
    var createdByName: String? = null
    var createdOn: String? = null
    var description: String? = null
    var expireDate: String? = null
    /**
     * Unlike the other id fields here, this one is a Long.
     */
    var id: Long? = null
    var likeCount: String? = null
    var mediaUrl: String? = null
    var name: String? = null
    var redirectUrl: String? = null
    var sort: String? = null
    var updatedById: String? = null
    var updatedByName: String? = null
    var updatedOn: String? = null
}
