package com.rensafen.simplelife.home.event

/**
 * Event holding an Int type.
 */
class CommentTwoEvent(var type: Int = 0)
