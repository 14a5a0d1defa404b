package com.rensafen.simplelife.publish

import com.rensafen.simplelife.network.response.DataDictResponse

/**
 * Sticky EventBus payload from ChooseLocationActivity; location is null when nothing is selected.
 */
class ChooseLocation(val location: DataDictResponse?)
