package com.rensafen.simplelife.publish.model

/**
 * A local picture or video chosen for upload, before it has a URL.
 */
class MediaData {
    // 本地路径
    var path: String = ""
    // 扩展名，如 jpg、mp4
    var suffix: String? = null
    // PIC | VID
    var type: String? = null
    // 宽/高
    var ratio: Double = 0.0
    // 视频封面的本地路径
    var videoCover: String? = null
}
