/*
 * A user's public profile as the server sends it, with the viewer's relation to that user. Every
 * field may be null, and the follow counts arrive as strings, not numbers.
 */
package com.rensafen.simplelife.network.response

class PublicUserResponse: java.io.Serializable {
    var id: Long? = null
    var avatar: String? = null
    var nickName: String? = null
    var bg: String? = null
    var sign: String? = null
    // M | F | U
    var gender: String? = null
    var region: String? = null
    var industry: String? = null
    // yyyy-MM-dd
    var birthday: String? = null
    var followCount: String? = null
    var followerCount: String? = null
    // YES | NO
    var follow: String? = null
    // YES | NO
    var blocked: String? = null
}
