package com.rensafen.simplelife.network.response

/**
 * Declares no properties: no caller reads the random-ad response.
 */
class PublicAdsRandResponse: java.io.Serializable
