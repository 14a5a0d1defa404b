// Stand-in for Tencent UGCKit's TXUGCPublishTypeDef: publish parameters, listener and result.
package com.tencent.qcloud.ugckit.module.upload

class TXUGCPublishTypeDef {

    companion object {
        const val PUBLISH_RESULT_OK = 0
        /** A parameter is missing: no signature, or the video file cannot be read. */
        const val PUBLISH_RESULT_PARAM_ERROR = 1000
        /** The upload of the video or the cover failed. */
        const val PUBLISH_RESULT_UPLOAD_FAILED = 1001
    }

    class TXPublishParam {
        var signature: String? = null
        var videoPath: String? = null
        var coverPath: String? = null
    }

    /**
     * Unlike UGCKit's TXPublishResult, this one carries no videoId or descMsg.
     */
    class TXPublishResult {
        var retCode: Int = 0
        var videoURL: String? = null
        var coverURL: String? = null
    }

    interface ITXVideoPublishListener {
        fun onPublishProgress(uploadBytes: Long, totalBytes: Long)
        fun onPublishComplete(result: TXPublishResult?)
    }
}
