/*
 * Centered confirmation popup for logging out. It shows dialog_quit_login and closes on cancel. On
 * confirm it calls the registered listener first and then dismisses, so the caller acts before the
 * popup goes away.
 */
package com.rensafen.simplelife.setting.widget

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.CenterPopupView

/**
 * 退出登录弹窗
 */
class QuitLoginDialog(context: Activity) : CenterPopupView(context) {

    var context: Activity = context

    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.quitCircle).setOnClickListener {
            // With no listener set, confirm behaves like cancel.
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
        return R.layout.dialog_quit_login
    }

}
