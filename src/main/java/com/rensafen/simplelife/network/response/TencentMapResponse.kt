/*
 * Serializable wrapper holding one nullable AddressReference as address_component.
 */
package com.rensafen.simplelife.network.response

class TencentMapResponse: java.io.Serializable  {
    var address_component: AddressReference? = null

}
