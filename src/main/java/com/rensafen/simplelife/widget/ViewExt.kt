/*
 * Adds a throttled click listener that runs method only when over time milliseconds passed since
 * its last run.
 */
package com.rensafen.simplelife.widget

import android.view.View

//防止快速重复点击,默认间隔1秒
fun <T : View> T.onClick(time: Long = 1000, method: () -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        if (System.currentTimeMillis() - lastClickTime > time) {
            method.invoke()
            lastClickTime = System.currentTimeMillis()
        }
    }
}
