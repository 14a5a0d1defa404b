/*
 * Shows a bottom popup with two actions and a cancel button. Share reports index 0 and delete
 * reports index 1 through OnClickPop.onClickItem, and each then closes the popup. Cancel closes it
 * without calling the listener. The listener is read when a button is tapped, not when it is
 * registered.
 */
package com.rensafen.simplelife.mine.widget

import android.content.Context
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class OperationPopup(context: Context) : BottomPopupView(context) {

    var onClickListener: OnClickPop? = null

    interface OnClickPop {
        /**
         * index is 0 for the share button and 1 for the delete button. These are the only values
         * passed.
         */
        fun onClickItem(index: Int)
    }

    fun setClickPopListener(onClickListener: OnClickPop?) {
        this.onClickListener = onClickListener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_operation_popup
    }
    
    override fun onCreate() {
        super.onCreate()
        // If a button id is absent from the layout, findViewById returns null and the safe call
        // skips it, leaving that button without a handler.
        findViewById<TextView?>(R.id.share)?.setOnClickListener {
            onClickListener?.onClickItem(0)
            dismiss()
        }

        findViewById<TextView?>(R.id.delete)?.setOnClickListener {
            onClickListener?.onClickItem(1)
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
