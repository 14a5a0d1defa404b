/*
 * One page of circle members with paging counters. Member records use the nested class, whose id
 * is text, unlike the numeric circle ids elsewhere.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class PublicCircleUsersResponse: java.io.Serializable {
    // 当前页
    var current: Int = 0
    // 总页数
    var pages: Int = 0
    // 每页数量
    var size: Int = 0
    // 总数
    var total: Int = 0
    var records: ArrayList<PublicCircleUsers>? = null

    class PublicCircleUsers: java.io.Serializable {
        var id: String? = null
        var avatar: String? = null
        var nickName: String? = null
        var sign: String? = null
        // YES | NO
        var followed: String? = null
    }
}
