/*
 * Shows a conversation with one other user and lets the current user send messages into it.
 * startIntent must open it, because initView reads the "id" and "nickName" extras that startIntent
 * puts. initView first creates the ChatAdapter and then calls authMsgs, which replaces the
 * adapter's list with the records it receives. Sending goes from the input field, through
 * InputPopup's confirm callback, to authMsgsSend. After a successful send, the typed text is
 * appended to the list as a locally built message, so the list is not reloaded.
 */
package com.rensafen.simplelife.chat

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.chat.adapter.ChatAdapter
import com.rensafen.simplelife.chat.widget.InputPopup
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthMsgs
import com.rensafen.simplelife.network.response.AuthMsgsResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup

@ActivityInject(layoutId = R.layout.activity_chat)
class ChatActivity : BaseActivity() {

    /**
     * Id of the other party, taken from the "id" extra. It stays null if the activity was started
     * without that extra, and it is passed unchanged to both requests.
     */
    private var userId: String? = null
    private var nickName: String? = null
    var mAdapter: ChatAdapter? = null

    override fun initView() {
        whiteImmersionMode()

        // These keys must match the ones put in startIntent.
        userId = intent.getStringExtra("id")
        nickName = intent.getStringExtra("nickName")

        findViewById<TextView>(R.id.chat_title)?.text = nickName
        findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = LinearLayoutManager(this)
        mAdapter = ChatAdapter()
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter

        authMsgs()
    }

    override fun initListener() {
        findViewById<TextView>(R.id.input)?.setOnClickListener {
            showInputPopup()
        }
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }
    }

    private fun authMsgs() {
        // Requests with the arguments 1 and 100, and replaces the whole adapter list with the
        // returned records. A null response or null records leaves the list as it was.
        UserRequest.authMsgs(userId, 1, 100, object : DialogCallback<AuthMsgsResponse>(this) {
            override fun onResponse(response: SimpleResponse<AuthMsgsResponse, String>?) {
                response?.succeed()?.records?.let { mAdapter?.setList(it) }
            }
        })
    }

    private fun authMsgsSend(content: String) {
        val map = HashMap<String, String>()
        map["content"] = content
        // The text is sent under the single key "content".
        UserRequest.authMsgsSend(userId, map, object : DialogCallback<String>(this) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                response?.let {
                    if (it.isSucceed()) {
                        val msgs = AuthMsgs()
                        // createdById is set to the logged-in user's id as an Int, so
                        // ChatAdapter's myId comparison matches and the message is drawn on the
                        // right side.
                        msgs.createdById = LoginManager.getInstance().user?.id?.toInt()
                        msgs.content = content
                        mAdapter?.addData(msgs)
                    }
                }
            }
        })
    }

    private fun showInputPopup() {
        // A new popup is built on every tap, and the listener captures this instance, so dismiss
        // closes the popup that is actually shown.
        var pop = InputPopup(this)
        pop.setClickPopListener(object : InputPopup.OnClickPop{
            override fun onClickConfirm(content: String) {
                authMsgsSend(content)
                pop.dismiss()
            }
        })
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(pop)
            .show()
    }

    companion object {
        /**
         * When context is null, nothing is started.
         */
        fun startIntent(context: Activity?, id: String?, nickName: String?) {
            context?.let {
                val intent = Intent(it, ChatActivity::class.java)
                intent.putExtra("id", id)
                intent.putExtra("nickName", nickName)
                it.startActivity(intent)
            }
        }
    }

}
