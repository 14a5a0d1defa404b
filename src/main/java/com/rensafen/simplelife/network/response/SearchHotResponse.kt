/*
 * Same shape as PublicSearchHotResponse but with PublicCircleResponse circle entries.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class SearchHotResponse: java.io.Serializable {
    var circles: ArrayList<PublicCircleResponse>? = null
    var keywords: ArrayList<String>? = null
}
