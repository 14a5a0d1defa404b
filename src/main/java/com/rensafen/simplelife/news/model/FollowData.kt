/*
 * Holds the id, nickname and avatar of one followed user.
 */
package com.rensafen.simplelife.news.model

/**
 * A user the current user follows.
 */
class FollowData: java.io.Serializable {
    var id: Long? = null
    var nickName: String? = null
    var avatar: String? = null
}
