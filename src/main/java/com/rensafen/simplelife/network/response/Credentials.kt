/*
 * Serializable holder for a session token and a temporary secret id and key.
 */
package com.rensafen.simplelife.network.response

class Credentials: java.io.Serializable {
    var sessionToken: String? = null
    var tmpSecretId: String? = null
    var tmpSecretKey: String? = null
}
