/*
 * Mutable record of a block entry; all six properties are nullable and start null.
 */
package com.rensafen.simplelife.network.response

class AuthBlock {
    var id:Int?=null
    var blockedUserId:Int?=null
    var blockedUserName:String?=null
    var blockedUserAvatar:String?=null
    var status:String?=null
    var createdOn:String?=null
}
