// Stand-in helper shared by the Tencent COS and UGC publish stand-ins (not part of either SDK):
// sends a local file to the backend stand-in's upload endpoint and returns the stored file's URL.
package com.tencent.qcloud.core.http

import com.alibaba.fastjson.JSON
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.TimeUnit

object BackendUpload {

    /** A failure the backend answered (non-zero code or HTTP error), as opposed to an I/O failure. */
    class ServiceFailure(message: String) : IOException(message)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun root(): String = System.getProperty("simplelife.url.root", "https://api.backend-host.example/app")

    /**
     * PUTs the bytes of [file] to `{root}/public/third-party/upload/{path}` and returns the `data` URL
     * of the `{"code":0,"msg":..,"data":url}` answer. Blocks; call it off the main thread.
     */
    @Throws(IOException::class)
    fun put(path: String, file: File, headers: Map<String, String>, progress: (Long, Long) -> Unit): String {
        val base = HttpUrl.get(root().trimEnd('/') + "/")
        val url = base.newBuilder()
            .addPathSegments("public/third-party/upload")
            .addPathSegments(path.trimStart('/'))
            .build()
        val type = MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        val body = object : RequestBody() {
            override fun contentType() = type
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                val total = file.length()
                var done = 0L
                val buf = ByteArray(64 * 1024)
                FileInputStream(file).use { input ->
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                }
            }
        }
        val request = Request.Builder().url(url).put(body).apply {
            headers.forEach { (k, v) -> header(k, v) }
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body()?.string() ?: ""
            val json = try {
                JSON.parseObject(text)
            } catch (e: Exception) {
                null
            }
            if (json == null) throw ServiceFailure("HTTP ${response.code()}: ${text.take(200)}")
            val code = json.getIntValue("code")
            val data = json.getString("data")
            if (!response.isSuccessful || code != 0 || data.isNullOrEmpty()) {
                throw ServiceFailure(json.getString("msg") ?: "HTTP ${response.code()}")
            }
            return data
        }
    }
}
