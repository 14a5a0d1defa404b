/*
 * Requests for vodSignature, cosSts data and WeChat and Weibo login. Each one cancels by its tag
 * first, then sends its fields through a Kalle GET to the caller's DialogCallback.
 */
package com.rensafen.simplelife.network.request

import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.InterFace
import com.rensafen.simplelife.network.response.CosStsResponse
import com.zwlee.network.Kalle
import com.zwlee.network.Params

object ThirdPartyRequest {

    /**
     * No fields are sent, and the callback is typed to a plain String rather than a response
     * model.
     */
    fun vodSignature( callback: DialogCallback<String>?) {
        cancelByTag(InterFace.vodSignature_what)
        var params = Params.newBuilder()
        Kalle.get(InterFace.vodSignature)
            .tag(InterFace.vodSignature_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Both fields are added even when null, with no isEmpty check as in PUBRequest, so what a null
     * becomes is left to Params.
     */
    fun cosSts( fileExtension: String?, mediaType: String?, callback: DialogCallback<CosStsResponse>?) {
        cancelByTag(InterFace.cosSts_what)
        var params = Params.newBuilder()
        params.add("fileExtension", fileExtension)
        params.add("mediaType", mediaType)
        Kalle.get(InterFace.cosSts)
            .tag(InterFace.cosSts_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Sends the code with deviceType always set to Android.
     */
    fun wechatLogin( code: String?, callback: DialogCallback<String>?) {
        cancelByTag(InterFace.wechatLogin_what)
        var params = Params.newBuilder()
        params.add("code", code)
        params.add("deviceType", "Android")
        Kalle.get(InterFace.wechatLogin)
            .tag(InterFace.wechatLogin_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * The code argument is sent as accessToken and userId as uid, alongside deviceType Android.
     */
    fun weiboLogin( userId: String?, code: String?, callback: DialogCallback<String>?) {
        cancelByTag(InterFace.weiboLogin_what)
        var params = Params.newBuilder()
        params.add("accessToken", code)
        params.add("uid", userId)
        params.add("deviceType", "Android")
        Kalle.get(InterFace.weiboLogin)
            .tag(InterFace.weiboLogin_what)
            .setParams(params.build())
            .perform(callback)
    }

    private fun cancelByTag(tag: Int) {
        Kalle.cancel(tag)
    }

}
