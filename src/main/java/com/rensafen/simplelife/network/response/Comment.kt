/*
 * A node in the comment tree: each entry holds its replies in comments, which use the same type.
 */
package com.rensafen.simplelife.network.response

import com.alibaba.fastjson.annotation.JSONField

import java.util.ArrayList

class Comment: java.io.Serializable {
    var id: String? = null
    var content: String? = null
    var createdOn: String? = null
    var createdById: String? = null
    var createdByName: String? = null
    var createdByAvatar: String? = null

    // YES | NO
    @JSONField(name = "isLike")
    var like: String? = null
    var likeCount: Int? = null
    // 回复对象，仅回复有
    var replyToUserName: String? = null
    // 二级回复
    var comments: ArrayList<Comment>? = null
}
