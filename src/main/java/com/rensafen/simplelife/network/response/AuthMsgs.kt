/*
 * One message summary: its text, creator id, creation time, and the other user's name and avatar.
 */
package com.rensafen.simplelife.network.response

class AuthMsgs: java.io.Serializable {
    var id: Int? = null
    var content: String? = null
    var createdById: Int? = null
    var createdOn: String? = null
    // 对方用户
    var osUserName: String? = null
    var osUserAvatar: String? = null
}
