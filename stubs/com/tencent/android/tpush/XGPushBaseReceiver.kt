// Stand-in for TPNS's XGPushBaseReceiver: a BroadcastReceiver that turns a push message broadcast
// (ACTION_PUSH_MESSAGE, extras title/content/custom_content) into onTextMessage and a notification
// click broadcast (ACTION_FEEDBACK, extra "activity" plus title/content/custom_content) into
// onNotificationClickedResult.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class XGPushBaseReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE"
        const val ACTION_FEEDBACK = "com.tencent.android.xg.vip.action.FEEDBACK"
        const val EXTRA_ACTIVITY = "activity"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_CUSTOM_CONTENT = "custom_content"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        val title = intent.getStringExtra(EXTRA_TITLE)
        val content = intent.getStringExtra(EXTRA_CONTENT)
        val custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT)
        // Only clicks and text messages are dispatched here, so the other abstract callbacks are
        // never called by this stub, while TPNS's receiver also delivers registration, tag,
        // account and shown-notification results.
        when (intent.action) {
            ACTION_FEEDBACK -> onNotificationClickedResult(
                context, XGPushClickedResult(intent.getStringExtra(EXTRA_ACTIVITY), title, content, custom)
            )
            ACTION_PUSH_MESSAGE -> onTextMessage(context, XGPushTextMessage(title, content, custom))
        }
    }

    abstract fun onRegisterResult(context: Context?, errorCode: Int, registerResult: XGPushRegisterResult?)
    abstract fun onUnregisterResult(context: Context?, errorCode: Int)
    abstract fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onSetAccountResult(context: Context?, errorCode: Int, account: String?)
    abstract fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?)
    abstract fun onSetAttributeResult(context: Context?, errorCode: Int, attribute: String?)
    abstract fun onQueryTagsResult(context: Context?, errorCode: Int, data: String?, operateName: String?)
    abstract fun onDeleteAttributeResult(context: Context?, errorCode: Int, attribute: String?)
    abstract fun onTextMessage(context: Context?, message: XGPushTextMessage?)
    abstract fun onNotificationClickedResult(context: Context?, notificationClickedResult: XGPushClickedResult?)
    abstract fun onNotificationShowedResult(context: Context?, showedResult: XGPushShowedResult?)
}
