/*
 * Holds one nullable address field, ad_level_3, as a Serializable value.
 */
package com.rensafen.simplelife.network.response

class AddressReference: java.io.Serializable {
    var ad_level_3: String? = null
}
