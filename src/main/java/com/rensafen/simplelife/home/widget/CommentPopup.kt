/*
 * Shows a bottom popup with a single text input. When the keyboard's done action fires, the typed
 * text goes to the listener set through setClickPopListener. Nothing here dismisses the popup
 * after sending.
 */
package com.rensafen.simplelife.home.widget

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.rensafen.simplelife.R
import com.zwlee.xpopup.core.BottomPopupView

class CommentPopup(context: Context) :
    BottomPopupView(context) {
    override fun getImplLayoutId(): Int = R.layout.view_comment_popup
    override fun onShow() {
        super.onShow()
    }
    override fun onDismiss() {
        super.onDismiss()
    }
    override fun onCreate() {
        super.onCreate()
        findViewById<EditText>(R.id.input)?.setOnEditorActionListener { v, actionId, event ->
            if (actionId==EditorInfo.IME_ACTION_DONE) { //发送消息
                // The text is passed as typed, so an empty field delivers an empty string, and the
                // field is not cleared afterwards.
                onClickListener?.onClickConfirm(findViewById<EditText>(R.id.input).text.toString())
                return@setOnEditorActionListener true
            }
            false
        }
    }
    var onClickListener:OnClickPop? = null
    fun setClickPopListener(listener:OnClickPop?){
        this.onClickListener = listener
    }
    interface OnClickPop{
       fun onClickConfirm(content:String)
    }
}
