/*
 * One page of notices with paging counters and the unread count; records is null when absent.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class AuthNoticesResponse: java.io.Serializable {
    // 当前页
    var current: Int = 0
    // 总页数
    var pages: Int = 0
    // 每页数量
    var size: Int = 0
    // 总数
    var total: Int = 0
    // 未读数
    var unreadCount: Int = 0
    var records: ArrayList<AuthNotices>? = null
}
