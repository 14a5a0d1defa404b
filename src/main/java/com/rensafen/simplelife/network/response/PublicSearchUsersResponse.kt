/*
 * Declares no properties; it is only a Serializable type.
 */
package com.rensafen.simplelife.network.response

class PublicSearchUsersResponse: java.io.Serializable
