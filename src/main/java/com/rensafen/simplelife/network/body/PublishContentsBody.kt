/*
 * Request body for publishing a post. Every property is nullable, so a text, picture or video post
 * sets only the fields it needs.
 */
package com.rensafen.simplelife.network.body

import com.rensafen.simplelife.publish.model.COSMediaData

import java.util.ArrayList

/**
 * Body of the publish request. Null properties are left out of the JSON.
 */
class PublishContentsBody {
    // VID | PIC
    var type: String? = null
    var content: String? = null
    var coverUrl: String? = null
    var videoUrl: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var locationDesc: String? = null
    var circleId: Long? = null
    var attachments: ArrayList<COSMediaData>? = null
}
