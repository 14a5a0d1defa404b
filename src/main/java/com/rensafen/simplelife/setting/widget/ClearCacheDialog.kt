/*
 * Centered confirmation popup for clearing the cache. It shows dialog_clear_cache and closes on
 * cancel. On confirm it notifies the registered listener and then closes, so a listener must be
 * set before the popup is shown.
 */
package com.rensafen.simplelife.setting.widget

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.CenterPopupView

/**
 * 清理缓存弹窗
 */
class ClearCacheDialog(context: Activity) : CenterPopupView(context) {

    var context: Activity = context

    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.quitCircle).setOnClickListener {
            // The listener is optional; with none set, confirm only dismisses.
            onClickListener?.onClickConfirm()
            dismiss()
        }
    }

    var onClickListener: OnClickPop? = null

    interface OnClickPop {
        fun onClickConfirm()
    }

    fun setClickPopListener(listener: OnClickPop?) {
        this.onClickListener = listener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.dialog_clear_cache
    }

}
