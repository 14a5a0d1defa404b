/*
 * Shows a bottom popup of actions: delete, collect or uncollect, report and cancel. The
 * constructor arguments set its look when onCreate runs: showDel toggles the delete row and its
 * divider, and favourite picks the collection label. Each action tap calls the matching listener
 * method and then dismisses the popup.
 */
package com.rensafen.simplelife.home.widget

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.rensafen.simplelife.R
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.core.BottomPopupView

class MoreDialog(var context: Activity,var favourite:String?,var showDel:Boolean = false) :
    BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.dialog_more

    override fun onCreate() {
        if (showDel) {
            findViewById<TextView>(R.id.delete)?.visibility = VISIBLE
            findViewById<View>(R.id.deleteLine)?.visibility = VISIBLE
        } else {
            findViewById<TextView>(R.id.delete)?.visibility = GONE
            findViewById<View>(R.id.deleteLine)?.visibility = GONE
        }
        // Only the exact string YES shows the cancel-collection label. Null or any other value,
        // such as lower-case yes, shows the collect label.
        if (favourite == "YES"){
            findViewById<TextView>(R.id.collection).text = ResUtils.getStringFromResource(R.string.mine_cancel_collection)
        }else{
            findViewById<TextView>(R.id.collection).text = ResUtils.getStringFromResource(R.string.mine_collection)
        }
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        //删除
        findViewById<TextView>(R.id.delete).setOnClickListener {
            onClickListener?.onClickDelete()
            dismiss()
        }

        //收藏
        findViewById<TextView>(R.id.collection).setOnClickListener {
            // The call carries no argument, so it does not say whether this tap collects or
            // uncollects. The label state lives only in favourite.
            onClickListener?.onClickCollection()
            dismiss()
        }
        // 举报
        findViewById<TextView>(R.id.report).setOnClickListener {
            onClickListener?.onClickReport()
            dismiss()
        }
    }
    /**
     * While this is null, each action tap only dismisses the popup.
     */
    var onClickListener:OnClickPop? = null
    fun setClickPopListener(listener:OnClickPop?){
        this.onClickListener = listener
    }
    interface OnClickPop{
       fun onClickDelete()
       fun onClickCollection()
        fun onClickReport()
    }
}
