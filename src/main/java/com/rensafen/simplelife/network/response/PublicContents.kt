/*
 * Serializable record of one content item, with author, circle, location and counter fields. Three
 * yes-or-no style flags are strings bound through fastjson key renames. contentType is the only
 * property with a non-null default.
 */
package com.rensafen.simplelife.network.response

import com.alibaba.fastjson.annotation.JSONField

import java.util.ArrayList

class PublicContents: java.io.Serializable {

    var circleId: Long? = null
    var circleLogoUrl: String? = null
    var circleName: String? = null
    var commentCount: Int? = null
    var content: String? = null
    var coverUrl: String? = null
    var createdByAvatar: String? = null
    var createdById: Long? = null
    var createdByName: String? = null
    var createdOn: String? = null
    var id: Long? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var locationDesc: String? = null
    var region: String? = null
    var regionId: String? = null

    /**
     * Bound to the JSON key isLike; kept as a String, not a Boolean.
     */
    @JSONField(name = "isLike")
    var like: String? = null

    @JSONField(name = "isFollow")
    var follow: String? = null

    @JSONField(name = "isFavourite")
    var favourite: String? = null
    var status: String? = null
    var type: String? = null
    var likeCount: String? = null
    var favCount: String? = null
    var videoUrl: String? = null
    var mediaUrl: String? = null
    var attachments: ArrayList<Attachments>? = null
    /**
     * Never null; starts as "1" until another value is set.
     */
    var contentType:String="1"
}
