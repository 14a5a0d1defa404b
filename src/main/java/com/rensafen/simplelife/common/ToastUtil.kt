/*
 * Static toast helper that takes its context from appInstance, so it needs
 * CompatApplication.onCreate to have run.
 */
package com.rensafen.simplelife.common

import android.widget.Toast
import com.rensafen.simplelife.CompatApplication

/**
 * Short toasts on the application context. Null or empty text shows nothing.
 */
object ToastUtil {
    @JvmStatic
    fun showToast(msg: String?) {
        if (msg.isNullOrEmpty()) return
        Toast.makeText(CompatApplication.appInstance.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
