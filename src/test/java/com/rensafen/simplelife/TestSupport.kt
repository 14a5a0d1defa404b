/*
 * Provides shared Robolectric test helpers around a single in-process backend. The backend starts
 * once, publishes its root URL in a system property, and routes every request through a switch
 * that can imitate an outage. Because replies arrive on background threads, the helpers pump the
 * main looper while they wait. They also save window screenshots, log in through the app's own
 * request classes and call the backend directly. Touching TestBackend.server starts everything;
 * login and backendDown touch it first themselves.
 */
package com.rensafen.simplelife

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.rensafen.simplelife.backend.BackendServer
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ThirdPartyRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.zwlee.network.simple.SimpleResponse
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** One backend stand-in for the whole run; the app reads its root from simplelife.url.root. */
object TestBackend {
    /** While true, every request is dropped unanswered: the app sees a network error. */
    @Volatile var down = false
    /** The stand-in's own HTTP server, for a test that answers one path itself. */
    val http: HttpServer get() = httpOf(server)
    /**
     * Lazy, so the server starts and the property is set on first access only. Port 0 lets the OS
     * pick a free port.
     */
    val server: BackendServer by lazy {
        BackendServer.start(0).also { b ->
            System.setProperty("simplelife.url.root", b.root())
            val http = httpOf(b)
            // Reflection reaches the private handler so the replacement context can still hand
            // each exchange to the real routing.
            val handle = BackendServer::class.java.getDeclaredMethod("handle", HttpExchange::class.java).apply { isAccessible = true }
            http.removeContext("/")
            // While down is true, the exchange is closed without any response, so the client sees
            // a broken connection rather than an HTTP error status.
            http.createContext("/") { ex -> if (down) ex.close() else handle.invoke(b, ex) }
        }
    }
    private fun httpOf(b: BackendServer) =
        BackendServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(b) as HttpServer
}

/** Runs [block] with the backend unreachable (each request fails with a network error), then serves again. */
fun backendDown(block: () -> Unit) {
    // Forces startup, so the flag applies to a server that is already running.
    TestBackend.server
    TestBackend.down = true
    try { block() } finally { TestBackend.down = false }
}

/** Runs the main looper until [done] holds: the HTTP answers arrive from background threads. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Robolectric holds posted callbacks on the main looper until it is idled, so each pass
        // runs them before checking done.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Done is checked before the deadline, so a condition met on the final pass still returns
        // normally.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Draws the activity's window into target/screens/<name>.png. */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    // Sizes are raised to at least 1 because createBitmap rejects a zero width or height, as with
    // a view not yet laid out.
    val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/**
 * Logs in as the user WeChat's sign-in would name [code], through the app's own requests: the
 * login endpoint gives the token, kept under Constants.TOKEN_DATA; the user fetched makes LoginManager
 * logged in. Returns the user.
 */
fun login(code: String): AuthUserResponse {
    TestBackend.server
    // Logging out first keeps the isLogin wait below from passing on an earlier session.
    LoginManager.getInstance().logout()
    var token: String? = null
    ThirdPartyRequest.wechatLogin(code, object : DialogCallback<String>(null, false) {
        override fun onResponse(response: SimpleResponse<String, String>?) { token = response?.succeed() }
    })
    // If the login call fails, token stays null and this wait ends with the timeout error.
    waitFor { token != null }
    FileConfig.get().setStringApply(Constants.TOKEN_DATA, token!!)
    UserRequest.authUser(object : DialogCallback<AuthUserResponse>(null, false) {
        override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
            response?.succeed()?.let { LoginManager.getInstance().loginSuccess(it) }
        }
    })
    waitFor { LoginManager.getInstance().isLogin }
    return LoginManager.getInstance().user
}

/** Calls the backend stand-in directly (GET, POST or DELETE) (as [token]'s user, if given) and returns the envelope's data. */
fun backend(method: String, path: String, token: String? = null, json: String? = null): Any? {
    val conn = java.net.URL(TestBackend.server.root() + path).openConnection() as java.net.HttpURLConnection
    conn.requestMethod = method
    // The token is sent as the raw Authorization value, with no scheme prefix.
    token?.let { conn.setRequestProperty("Authorization", it) }
    json?.let {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { o -> o.write(it.toByteArray()) }
    }
    // HttpURLConnection throws on an error status, so a failing call fails the test instead of
    // returning null.
    val body = conn.inputStream.bufferedReader().readText()
    // Only the envelope's data field is returned, and it is null when that field is absent.
    return JSON.parseObject(body).get("data")
}
