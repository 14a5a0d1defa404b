/*
 * Short circle entry with only an id, a name and a logo address.
 */
package com.rensafen.simplelife.network.response

class Circles: java.io.Serializable {
    var id: Long? = null
    var name: String? = null
    var logoUrl: String? = null
}
