// Stand-in for Tencent UGCKit's TXUGCPublish (VOD upload): PUTs the video and its cover to the
// backend stand-in's `/public/third-party/upload/vod/<uuid>.<ext>` with the signature as
// `x-vod-signature`, reporting progress and the result on the main thread.
package com.tencent.qcloud.ugckit.module.upload

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.qcloud.core.http.BackendUpload
import java.io.File
import java.util.UUID

/**
 * The context is not used, and customId only names the upload thread.
 */
class TXUGCPublish(context: Context, private val customId: String?) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: TXUGCPublishTypeDef.ITXVideoPublishListener? = null

    fun setListener(listener: TXUGCPublishTypeDef.ITXVideoPublishListener?) {
        this.listener = listener
    }

    /** Returns 0 when the upload started; otherwise the error code, also reported to the listener. */
    fun publishVideo(param: TXUGCPublishTypeDef.TXPublishParam): Int {
        val video = param.videoPath?.let { File(it) }
        val cover = param.coverPath?.takeIf { it.isNotEmpty() }?.let { File(it) }
        if (param.signature.isNullOrEmpty() || video == null || !video.isFile || cover != null && !cover.isFile) {
            complete(TXUGCPublishTypeDef.PUBLISH_RESULT_PARAM_ERROR, null, null)
            return TXUGCPublishTypeDef.PUBLISH_RESULT_PARAM_ERROR
        }
        val headers = mapOf("x-vod-signature" to param.signature!!)
        Thread({
            val total = video!!.length() + (cover?.length() ?: 0L)
            var base = 0L
            var lastPercent = -1L
            val onBytes = { done: Long, _: Long ->
                val sent = base + done
                val percent = if (total > 0) sent * 100 / total else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    main.post { listener?.onPublishProgress(sent, total) }
                }
            }
            try {
                val videoUrl = BackendUpload.put(objectPath(video), video, headers, onBytes)
                base = video.length()
                val coverUrl = cover?.let { BackendUpload.put(objectPath(it), it, headers, onBytes) }
                complete(TXUGCPublishTypeDef.PUBLISH_RESULT_OK, videoUrl, coverUrl)
            } catch (e: Exception) {
                complete(TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED, null, null)
            }
        }, "vod-publish-$customId").start()
        return TXUGCPublishTypeDef.PUBLISH_RESULT_OK
    }

    private fun objectPath(file: File): String {
        val ext = file.name.substringAfterLast('.', "")
        return "vod/" + UUID.randomUUID().toString().replace("-", "") + if (ext.isEmpty()) "" else ".$ext"
    }

    private fun complete(code: Int, videoUrl: String?, coverUrl: String?) {
        // Only the code and the two URLs are set, whereas the Tencent SDK's result also carries
        // the video id and a description message.
        val result = TXUGCPublishTypeDef.TXPublishResult().apply {
            retCode = code
            videoURL = videoUrl
            coverURL = coverUrl
        }
        main.post { listener?.onPublishComplete(result) }
    }
}
