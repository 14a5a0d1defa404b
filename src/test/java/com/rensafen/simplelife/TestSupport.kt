package com.rensafen.simplelife

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.rensafen.simplelife.backend.BackendServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** One backend stand-in for the whole run; the app reads its root from simplelife.url.root. */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("simplelife.url.root", it.root()) }
    }
}

/** Runs the main looper until [done] holds: the HTTP answers arrive from background threads. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Draws the activity's window into target/screens/<name>.png. */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
