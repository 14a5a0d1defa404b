package com.rensafen.simplelife.home.event

/**
 * Event holding an Int type.
 */
class CommentEvent(var type: Int = 0)
