package com.rensafen.simplelife.home.event

/**
 * Event holding an Int type.
 */
class LikeEvent(var type: Int = 0)
