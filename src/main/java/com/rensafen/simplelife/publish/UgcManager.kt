/*
 * Uploads a video and its cover through the Tencent UGC publish SDK as a single enum instance.
 * upload first requests a VOD signature and stores it in mVodSignature, then startPublish posts
 * work to a handler that lazily creates one TXUGCPublish and publishes with that signature.
 * startPublish reads the shared signature, so it must run after a successful fetch. Progress and
 * results go to the caller's listener.
 */
package com.rensafen.simplelife.publish

import android.annotation.SuppressLint
import android.os.Handler

import com.tencent.qcloud.ugckit.UGCKit
import com.tencent.qcloud.ugckit.module.upload.TXUGCPublish
import com.tencent.qcloud.ugckit.module.upload.TXUGCPublishTypeDef
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ThirdPartyRequest
import com.rensafen.simplelife.publish.model.MediaData
import com.zwlee.network.simple.SimpleResponse

@SuppressLint("StaticFieldLeak")
enum class UgcManager {
    INSTANCE;

    /**
     * A no-argument Handler binds to the looper of the thread that first initializes INSTANCE, and
     * publishing runs there.
     */
    private val mHandler: Handler = Handler()
    private var mVideoPublish: TXUGCPublish? = null
    private var mVodSignature: String? = null

    /**
     * A fresh signature is fetched for every upload. If that request does not succeed, publishing
     * never starts and the callback gets a null result.
     */
    fun upload(media: MediaData, callback: TXUGCPublishTypeDef.ITXVideoPublishListener) {
        ThirdPartyRequest.vodSignature(object :
            DialogCallback<String>(CompatApplication.topActivity) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                response?.succeed()?.let {
                    mVodSignature = it
                    startPublish(media, callback)
                } ?: callback.onPublishComplete(null)
            }
        })
    }


    @SuppressLint("CheckResult")
    internal fun startPublish(media: MediaData, callback: TXUGCPublishTypeDef.ITXVideoPublishListener) {
        mHandler.post {
            if (mVideoPublish == null) {
                // Created once and reused for every later upload.
                mVideoPublish = TXUGCPublish(UGCKit.getAppContext(), "independence_android")
            }
            val param = TXUGCPublishTypeDef.TXPublishParam()
            param.signature = mVodSignature
            param.videoPath = media.path
            param.coverPath = media.videoCover
            // Each publish replaces the previous listener, so only the latest caller gets events.
            mVideoPublish?.setListener(callback)
            mVideoPublish?.publishVideo(param)
        }
    }



}
