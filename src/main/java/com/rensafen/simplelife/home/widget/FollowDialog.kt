/*
 * Shows a bottom popup to confirm an unfollow. The confirm row calls the listener's onClickConfirm
 * and then closes the popup. Cancel only closes it.
 */
package com.rensafen.simplelife.home.widget

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class FollowDialog(var context: Activity) :
    BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.dialog_follow

    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        //不再关注
        findViewById<TextView>(R.id.noFollow).setOnClickListener {
            onClickListener?.onClickConfirm()
            dismiss()
        }
    }
    /**
     * If this is left null, tapping confirm just dismisses the popup.
     */
    var onClickListener:OnClickPop? = null
    fun setClickPopListener(listener:OnClickPop?){
        this.onClickListener = listener
    }
    interface OnClickPop{
        fun onClickConfirm()
    }
}
