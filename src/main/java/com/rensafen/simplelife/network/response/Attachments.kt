/*
 * One attached media item with its address and ratio; 1200 by 800 gives 1.5.
 */
package com.rensafen.simplelife.network.response

class Attachments: java.io.Serializable {
    var attachmentUrl: String? = null
    // 宽/高
    var ratio: Double? = null
}
