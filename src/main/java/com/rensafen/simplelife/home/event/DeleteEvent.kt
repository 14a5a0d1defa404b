package com.rensafen.simplelife.home.event

/**
 * Event holding the id of a deleted post, as text.
 */
class DeleteEvent(var id: String? = null)
