// Stand-in for Tencent COS SDK's COSXMLUploadTask: fetches the credentials, PUTs the file to the
// backend stand-in's `/public/third-party/upload/<cosPath>` with the session token as
// `x-cos-security-token`, and reports state, progress and result on the main thread.
package com.tencent.cos.xml.transfer

import android.os.Handler
import android.os.Looper
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlProgressListener
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.http.BackendUpload
import java.io.File
import java.io.IOException

/**
 * No pause, resume or cancel here, unlike the SDK's upload task; once started it always ends in
 * COMPLETED or FAILED.
 */
class COSXMLUploadTask internal constructor(
    private val service: CosXmlService,
    cosPath: String?,
    srcPath: String
) {
    private val main = Handler(Looper.getMainLooper())
    private val request = CosXmlRequest(cosPath ?: File(srcPath).name, srcPath)
    private var stateListener: TransferStateListener? = null
    private var progressListener: CosXmlProgressListener? = null
    private var resultListener: CosXmlResultListener? = null

    @Volatile
    var taskState: TransferState = TransferState.WAITING
        private set

    fun setTransferStateListener(listener: TransferStateListener) {
        stateListener = listener
    }

    fun setCosXmlProgressListener(listener: CosXmlProgressListener) {
        progressListener = listener
    }

    fun setCosXmlResultListener(listener: CosXmlResultListener?) {
        resultListener = listener
    }

    internal fun start() {
        state(TransferState.WAITING)
        Thread({ run() }, "cos-upload").start()
    }

    private fun run() {
        val file = File(request.srcPath)
        if (!file.isFile || !file.canRead()) {
            fail(CosXmlClientException("upload file does not exist: ${request.srcPath}"), null)
            return
        }
        val credentials = try {
            service.credentialProvider.getCredentials()
        } catch (e: Exception) {
            fail(CosXmlClientException(e.message ?: "no credentials", e), null)
            return
        }
        val headers = HashMap<String, String>()
        (credentials as? SessionQCloudCredentials)?.token?.let { headers["x-cos-security-token"] = it }
        state(TransferState.IN_PROGRESS)
        var lastPercent = -1L
        try {
            val url = BackendUpload.put(request.cosPath, file, headers) { done, total ->
                val percent = if (total > 0) done * 100 / total else 100
                if (percent != lastPercent) {
                    lastPercent = percent
                    main.post { progressListener?.onProgress(done, total) }
                }
            }
            state(TransferState.COMPLETED)
            main.post { resultListener?.onSuccess(request, CosXmlResult(url)) }
        } catch (e: BackendUpload.ServiceFailure) {
            fail(null, CosXmlServiceException(e.message))
        } catch (e: IOException) {
            fail(CosXmlClientException(e.message ?: e.toString(), e), null)
        } catch (e: RuntimeException) {
            fail(CosXmlClientException(e.message ?: e.toString(), e), null)
        }
    }

    private fun fail(client: CosXmlClientException?, server: CosXmlServiceException?) {
        state(TransferState.FAILED)
        main.post { resultListener?.onFail(request, client, server) }
    }

    private fun state(state: TransferState) {
        taskState = state
        main.post { stateListener?.onStateChanged(state) }
    }
}
