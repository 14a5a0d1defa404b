package com.rensafen.simplelife.publish

import com.rensafen.simplelife.network.response.DataDictResponse

/**
 * Sticky EventBus payload from ChooseLocationActivity; name is null when nothing is selected.
 */
class ChooseLocation(val name: DataDictResponse?)
