/*
 * Serializable pair of nullable lists: Circles entries and keyword strings.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class PublicSearchHotResponse: java.io.Serializable {
    var circles: ArrayList<Circles>? = null
    var keywords: ArrayList<String>? = null
}
