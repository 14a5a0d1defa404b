/*
 * Shows a bottom popup of three choices, each reporting a fixed index through OnClickPop and then
 * closing. The index follows the button: edit_nan gives 0, edit_nv gives 1 and edit_u gives 2.
 * Each lookup uses ?., so a button missing from view_sex_popup gets no listener instead of
 * throwing.
 */
package com.rensafen.simplelife.editProfile.widget

import android.content.Context
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class SexPopup(context: Context) : BottomPopupView(context) {
    interface OnClickPop {
        fun onClickItem(index: Int)
    }

    var onClickListener: OnClickPop? = null
    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.edit_nan)?.setOnClickListener {
            onClickListener?.onClickItem(0)
            dismiss()
        }
        findViewById<TextView>(R.id.edit_nv)?.setOnClickListener {
            onClickListener?.onClickItem(1)
            dismiss()
        }
        findViewById<TextView>(R.id.edit_u)?.setOnClickListener {
            onClickListener?.onClickItem(2)
            dismiss()
        }
    }

    /**
     * This only delegates to BottomPopupView, so nothing extra happens on show or dismiss.
     */
    override fun onShow() {
        super.onShow()
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_sex_popup
    }

    fun setClickPopListener(onClickViewListener: OnClickPop?) {
        this.onClickListener = onClickViewListener
    }

}
