/*
 * Mutable notice record whose properties all start null; fastjson fills it from JSON, with two
 * properties bound under renamed keys.
 */
package com.rensafen.simplelife.network.response

import com.alibaba.fastjson.annotation.JSONField

class AuthNotices {
    var commentId:String?=null
    var content:String?=null
    var createdByAvatar:String?=null
    var createdById:Int?=null
    var createdByName:String?=null
    var createdOn:String?=null

    /**
     * fastjson reads and writes this property under the JSON key isFollow.
     */
    @JSONField(name = "isFollow")
    var follow:String?=null
    var id:Int?=null
    var noticeType:String?=null

    /**
     * Typed Any, so callers must check the runtime type before using it.
     */
    @JSONField(name = "isRead")
    var read:Any?=null
    var sourceContentId:String?=null
    var sourceContentUrl:String?=null
    var title:String?=null
    var unreadCount:Int?=null
    var userId:Int?=null
}
