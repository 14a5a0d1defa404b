/*
 * Shows a bottom popup of comment actions: delete, reply and cancel. The showDel constructor flag
 * decides, when onCreate runs, whether the delete row and its divider line are visible. Taps on
 * delete or reply go to the listener set through setClickPopListener, and the popup then closes.
 */
package com.rensafen.simplelife.home.widget

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class CommentMoreDialog(var context: Activity, var showDel:Boolean = false) :
    BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.dialog_comment_more

    override fun onCreate() {
        if (showDel) {
            findViewById<TextView>(R.id.delete)?.visibility = VISIBLE
            findViewById<View>(R.id.deleteLine)?.visibility = VISIBLE
        } else {
            findViewById<TextView>(R.id.delete)?.visibility = GONE
            findViewById<View>(R.id.deleteLine)?.visibility = GONE
        }
        // Cancel only closes the popup and never calls the listener.
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        //删除
        findViewById<TextView>(R.id.delete).setOnClickListener {
            onClickListener?.onClickDelete()
            dismiss()
        }
        // 回复
        findViewById<TextView>(R.id.reply).setOnClickListener {
            onClickListener?.onClickReply()
            dismiss()
        }
    }
    /**
     * Until setClickPopListener is called this stays null, and the safe calls make delete and
     * reply just close the popup.
     */
    var onClickListener:OnClickPop? = null
    fun setClickPopListener(listener:OnClickPop?){
        this.onClickListener = listener
    }
    interface OnClickPop{
       fun onClickDelete()

        fun onClickReply()

    }
}
