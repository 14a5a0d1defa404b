/*
 * Dictionary entry as text: a value with its display text and title.
 */
package com.rensafen.simplelife.network.response

class DataDictResponse: java.io.Serializable {
    var text: String? = null
    var title: String? = null
    var value: String? = null
}
