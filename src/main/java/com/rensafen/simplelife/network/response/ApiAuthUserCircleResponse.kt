package com.rensafen.simplelife.network.response

/**
 * 社区
 */
class ApiAuthUserCircleResponse: java.io.Serializable
