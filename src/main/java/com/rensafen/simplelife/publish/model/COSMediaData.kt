/*
 * Pairs an attachment URL with an optional ratio string, both mutable after construction.
 */
package com.rensafen.simplelife.publish.model

class COSMediaData constructor(attachmentUrl: String, ratio: String?) {
    var attachmentUrl: String
    var ratio: String? = null

    init {
        this.attachmentUrl = attachmentUrl
        this.ratio = ratio
    }
}
