/*
 * A bottom popup with a text field and a send button. Tapping send hands the field's current text,
 * which may be empty, to the registered OnClickPop. The popup never dismisses itself, so the
 * listener has to do it.
 */
package com.rensafen.simplelife.chat.widget

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class InputPopup(context: Context): BottomPopupView(context) {

    /**
     * If no listener is set, tapping send does nothing.
     */
    var onClickListener: OnClickPop? = null

    override fun getImplLayoutId(): Int {
        return R.layout.view_input_popup
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.send)?.setOnClickListener {
            onClickListener?.onClickConfirm(findViewById<EditText>(R.id.input).text.toString())
        }
    }

    override fun onShow() {
        super.onShow()
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    fun setClickPopListener(listener: OnClickPop) {
        onClickListener = listener
    }

    interface OnClickPop {
        fun onClickConfirm(content: String)
    }
}
