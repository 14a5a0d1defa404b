/*
 * Bottom popup for leaving a circle. Cancel only closes it, while quit calls the registered
 * listener's onClickConfirm before dismissing. With no listener set, quit just closes the popup.
 */
package com.rensafen.simplelife.circle.widget

import android.content.Context
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class QuitCircleDialog(context: Context) : BottomPopupView(context) {
    var onClickListener: OnClickPop? = null


    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.quitCircle).setOnClickListener {
            onClickListener?.onClickConfirm()
            dismiss()
        }
    }

    /**
     * This layout must contain the cancelView and quitCircle TextViews looked up in onCreate.
     */
    override fun getImplLayoutId() = R.layout.dialog_quit_circle

    fun setClickPopListener(listener: OnClickPop?) {
        onClickListener = listener
    }


    interface OnClickPop {
        fun onClickConfirm()
    }
}
