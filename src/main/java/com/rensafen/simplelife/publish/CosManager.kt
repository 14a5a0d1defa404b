/*
 * Uploads a local media file to Tencent COS. Each upload first asks the backend for temporary STS
 * credentials, a bucket, a region and an object key. It then builds a new CosXmlService and
 * TransferManager from that response and starts the transfer under that key. The service, manager,
 * bucket and region live on the single enum instance and are overwritten on every successful
 * credential response. Transfer state, progress and the result go to the caller's Callback. It
 * also builds random upload file names that keep the local file's extension.
 */
package com.rensafen.simplelife.publish

import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.cos.xml.transfer.TransferState
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ThirdPartyRequest
import com.rensafen.simplelife.network.response.CosStsResponse
import com.rensafen.simplelife.publish.model.MediaData
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.MD5Utils
import java.io.File
import java.util.Random

/**
 * The single INSTANCE holds the shared service state, so concurrent uploads overwrite each other's
 * fields.
 */
enum class CosManager {
    INSTANCE;

    companion object {
        private const val APP_ID = "YOUR_COS_APP_ID"
        private const val REGION = "ap-beijing"
    }

    /**
     * This is assigned in initCosService on each successful STS response. It stays null before
     * that and after clear().
     */
    var cosXmlService: CosXmlService? = null
    var transferManager: TransferManager? = null
    var bucketName = ""
    var regionName = ""

    /**
     * Only the service and manager are dropped; bucketName and regionName keep their last values.
     */
    fun clear() {
        cosXmlService = null
        transferManager = null
    }

    private fun initCosService(
        media: MediaData,
        callback: TicketCallback
    ) {
        ThirdPartyRequest.cosSts(
            media.suffix,
            media.type,
            object : DialogCallback<CosStsResponse>(
                CompatApplication.topActivity
            ) {
                override fun onResponse(response: SimpleResponse<CosStsResponse, String>?) {
                    // Only a succeeded response builds the service and calls onSuccess; otherwise
                    // onFailure gets the failure text.
                    response?.succeed()?.also {
                        // A missing bucket name becomes an empty string, and a missing region
                        // falls back to REGION.
                        bucketName = it.bucketInfo?.bucketName ?: ""        //存储桶名称
                        regionName = it.bucketInfo?.region ?: REGION        //区域
                        val serviceConfig = CosXmlServiceConfig.Builder()
                            .setAppidAndRegion(APP_ID, regionName)
                            .setDebuggable(true)
                            .isHttps(true)
                            .builder()

                        // Missing STS fields become empty strings, and missing times become 0.
                        val cosCredentialProvider: QCloudCredentialProvider =
                            MyCredentialProvider(
                                it.credentials?.tmpSecretId ?: "",
                                it.credentials?.tmpSecretKey ?: "",
                                it.credentials?.sessionToken ?: "",
                                it.startTime ?: 0L,
                                it.expiredTime ?: 0L
                            )
                        cosXmlService = CosXmlService(
                            CompatApplication.topActivity,
                            serviceConfig,
                            cosCredentialProvider
                        )
                        // The manager wraps the service just built and uses the default
                        // TransferConfig.
                        cosXmlService?.also { cosService ->
                            transferManager =
                                TransferManager(cosService, TransferConfig.Builder().build())
                        }
                        // The key from the STS response is passed on as the COS object path for
                        // the upload.
                        callback.onSuccess(it.key)
                    } ?: callback.onFailure(0, response?.failed() ?: "")
                }
            })
    }

    fun upload(media: MediaData, callback: Callback) {
        initCosService(media, object : TicketCallback {
            override fun onSuccess(cosPath: String?) {
                // If transferManager is null, uploadTask is null and no listener is attached, so
                // the caller's callback gets no further call.
                val uploadTask = transferManager?.upload(
                    bucketName, cosPath, media.path, null
                )
                uploadTask?.setTransferStateListener { state ->
                    callback.onState(state)
                }
                uploadTask?.setCosXmlProgressListener { complete, target ->
                    callback.onProgress(complete, target)
                }
                uploadTask?.setCosXmlResultListener(object : CosXmlResultListener {
                    override fun onSuccess(request: CosXmlRequest?, result: CosXmlResult?) {
                        callback.onSuccess(result?.accessUrl ?: "")
                    }

                    override fun onFail(
                        request: CosXmlRequest?,
                        clientException: CosXmlClientException?,
                        serviceException: CosXmlServiceException?
                    ) {
                        // Only client exceptions supply a code; a service-side failure reports 0.
                        // The message is the client message first, then the service errorMessage.
                        callback.onFailure(
                            clientException?.errorCode ?: 0,
                            clientException?.message ?: serviceException?.errorMessage ?: ""
                        )
                    }

                })
            }

            override fun onFailure(code: Int, msg: String) {
                callback.onFailure(code, msg)
            }

        })
    }

    /**
     * A name is returned only for an existing, readable file that is not a directory; any other
     * path gives null.
     */
    private fun getFileName(pathString: String): String? {
        val f = File(pathString)
        return if (f.exists() && f.isDirectory.not() && f.canRead()) {
            f.name
        } else null
    }


    /**
     * The suffix is the text after the last dot. For example, "clip.mp4" has its last dot at 4, so
     * substring(5, 8) gives "mp4", and "a.tar.gz" gives "gz". A name with no dot yields the whole
     * name, because -1 + 1 = 0.
     */
    fun createFileName(localPath: String): String {
        val suffix = getFileName(localPath)?.let { name ->
            name.substring(name.lastIndexOf(".") + 1, name.length)
        }
        // The MD5 input is the current milliseconds followed by six random characters.
        return StringBuffer().append("${MD5Utils.md5(System.currentTimeMillis().toString() + getRandomString(6))}.")
            .append(suffix).toString()
    }

    /**
     * 获取指定长度的随机字符串
     */
    private fun getRandomString(length: Int): String {
        val str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val random = Random()
        val sb = StringBuffer()
        for (i in 1..length) {
            // nextInt(62) returns 0 to 61, which covers every index of the 62-character string.
            val number = random.nextInt(62)
            sb.append(str[number])
        }
        return sb.toString()
    }


    /**
     * These are caller-facing events for one upload; onSuccess receives the object's access URL,
     * or an empty string.
     */
    interface Callback {
        fun onState(state: TransferState)
        fun onSuccess(url: String)
        fun onProgress(currentSize: Long, totalSize: Long)
        fun onFailure(code: Int, msg: String)
    }

    /**
     * This bridges the STS request to the transfer step inside upload.
     */
    private interface TicketCallback {
        fun onSuccess(cosPath: String?)
        fun onFailure(code: Int, msg: String)
    }

    /**
     * Every fetchNewCredentials call builds SessionQCloudCredentials from the same stored STS
     * values, so a refetch never yields newer credentials.
     */
    inner class MyCredentialProvider(
        private var tmpSecretId: String,
        private var tmpSecretKey: String,
        private var sessionToken: String,
        private var beginTime: Long,
        private var expiredTime: Long
    ) : BasicLifecycleCredentialProvider() {
        override fun fetchNewCredentials(): QCloudLifecycleCredentials {
            return SessionQCloudCredentials(
                tmpSecretId,
                tmpSecretKey,
                sessionToken,
                beginTime,
                expiredTime
            )
        }

    }

}
