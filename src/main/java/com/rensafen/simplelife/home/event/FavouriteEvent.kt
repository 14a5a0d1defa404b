package com.rensafen.simplelife.home.event

/**
 * Event holding an Int type.
 */
class FavouriteEvent(var type: Int = 0)
