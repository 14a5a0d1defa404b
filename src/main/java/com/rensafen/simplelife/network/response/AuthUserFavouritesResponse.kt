/*
 * Serializable response carrying a nullable list of PublicContents records.
 */
package com.rensafen.simplelife.network.response

import java.util.ArrayList

class AuthUserFavouritesResponse: java.io.Serializable {
    var records: ArrayList<PublicContents>? = null
}
