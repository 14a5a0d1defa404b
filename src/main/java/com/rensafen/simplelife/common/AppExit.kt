/*
 * Implements press-back-twice-to-exit: a first call shows a tip and opens a two-second window, and
 * a second call inside that window shuts the app down.
 */
package com.rensafen.simplelife.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.rensafen.simplelife.CompatApplication

object AppExit {
    private val handler = Handler(Looper.getMainLooper()) { preExit = false; true }

    private var preExit = false

    fun onBackPressed(
        activity: Activity,
        tipCallback: () -> Unit = { Toast.makeText(activity, "再按一次退出程序", Toast.LENGTH_SHORT).show() },
        exitCallback: () -> Unit = {},
    ) {
        if (!preExit) {
            preExit = true
            tipCallback()
            // After 2000 ms the handler callback resets preExit, so a later press counts as a
            // first press again.
            handler.sendEmptyMessageDelayed(0, 2000)
        } else {
            exitCallback()
            activity.finish()
            CompatApplication.appInstance.exitApp()
            System.exit(0)
        }
    }
}
