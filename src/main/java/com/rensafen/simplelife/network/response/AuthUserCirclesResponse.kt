/*
 * Circle record with its member count and join state, compared by id alone.
 */
package com.rensafen.simplelife.network.response

/**
 * 圈子. Equal by id, so lists of circles from different requests can be compared and merged.
 */
class AuthUserCirclesResponse: java.io.Serializable {
    var id: Long? = null
    var name: String? = null
    var logoUrl: String? = null
    var intro: String? = null
    var memberCount: Int? = null
    // YES | NO
    var joined: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthUserCirclesResponse) return false
        // Two circles without an id are never equal, not even to each other, unless they are the
        // same object, so entries without an id are never merged. The hash of 0 for a null id
        // stays consistent with this.
        return id != null && id == other.id
    }

    override fun hashCode(): Int = id?.hashCode() ?: 0
}
