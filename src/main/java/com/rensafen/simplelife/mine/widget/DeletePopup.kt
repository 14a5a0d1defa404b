/*
 * Shows a two-button bottom popup. The confirm button calls the registered OnClickPop and then
 * closes the popup, and the cancel button only closes it. The listener is read at click time, so
 * it can be set before or after the popup is shown.
 */
package com.rensafen.simplelife.mine.widget

import android.content.Context
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class DeletePopup(context: Context) : BottomPopupView(context) {

    var onClickListener: OnClickPop? = null

    interface OnClickPop {
        fun onClickItem()
    }

    fun setClickPopListener(onClickListener: OnClickPop?) {
        this.onClickListener = onClickListener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_delete_popup
    }

    override fun onCreate() {
        super.onCreate()

        findViewById<TextView?>(R.id.determine)?.setOnClickListener {
            // The listener runs before dismiss(). If no listener is set, the popup still closes.
            onClickListener?.onClickItem()
            dismiss()
        }

        findViewById<TextView?>(R.id.cancel)?.setOnClickListener {
            dismiss()
        }
    }

    override fun onShow() {
        super.onShow()
    }


    override fun onDismiss() {
        super.onDismiss()
    }
}
