/*
 * Wraps a nullable list of PublicContents records as a Serializable response.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class AuthContentsResponse: java.io.Serializable {
    var records: ArrayList<PublicContents>? = null
}
