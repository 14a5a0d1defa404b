/*
 * Fetches data-dictionary entries for a key as a list, cancelling by its tag before each send.
 */
package com.rensafen.simplelife.network.request

import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.InterFace
import com.rensafen.simplelife.network.response.DataDictResponse
import com.zwlee.network.Kalle
import com.zwlee.network.Params

import java.util.ArrayList

object DataDictRequest {

    /**
     * The key is the only path segment, so key colors gives <dataDict>/colors; the body is parsed
     * as an ArrayList of DataDictResponse.
     */
    fun dataDict(key: String?, callback: DialogCallback<ArrayList<DataDictResponse>>?) {
        cancelByTag(InterFace.dataDict_what)
        var params = Params.newBuilder()
        Kalle.get(InterFace.dataDict)
            .tag(InterFace.dataDict_what)
            .path(key)
            .setParams(params.build())
            .perform(callback)
    }

    private fun cancelByTag(tag: Int) {
        Kalle.cancel(tag)
    }

}
