/*
 * Receives callbacks from the Tencent push SDK and logs each result through BuglyLog at error
 * level. The registration, tag, account, attribute and text-message callbacks only log. Of these,
 * only onUnregisterResult logs its errorCode. A notification click is the only callback that acts:
 * it starts MainActivity in a new task, with the notification's activity name as the intent data.
 */
package com.rensafen.simplelife.wxapi

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.main.MainActivity

class TPNSMessageReceiver : XGPushBaseReceiver() {

    /**
     * Calling toString on a null registerResult logs the text "null" instead of throwing, because
     * Kotlin's toString on a nullable receiver handles null.
     */
    override fun onRegisterResult(context: Context?, errorCode: Int, registerResult: XGPushRegisterResult?) {
        BuglyLog.e("TPush-onRegisterResult", registerResult.toString())
    }

    override fun onUnregisterResult(context: Context?, errorCode: Int) {
        BuglyLog.e("TPush-onUnregisterResult", errorCode.toString())
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?) {
        BuglyLog.e("TPush-onSetTagResult", tagName.toString())
    }

    override fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?) {
        BuglyLog.e("TPush-onDeleteTagResult", tagName.toString())
    }

    override fun onSetAccountResult(context: Context?, errorCode: Int, account: String?) {
        BuglyLog.e("TPush-onSetAccountResult", account.toString())
    }

    override fun onDeleteAccountResult(context: Context?, errorCode: Int, account: String?) {
        BuglyLog.e("TPush-onDeleteAccountResult", account.toString())
    }

    override fun onSetAttributeResult(context: Context?, errorCode: Int, attribute: String?) {
        BuglyLog.e("TPush-onSetAttributeResult", attribute.toString())
    }

    override fun onQueryTagsResult(context: Context?, errorCode: Int, data: String?, operateName: String?) {
        BuglyLog.e("TPush-onQueryTagsResult", data.toString())
    }

    override fun onDeleteAttributeResult(context: Context?, errorCode: Int, attribute: String?) {
        BuglyLog.e("TPush-onDeleteAttributeResult", attribute.toString())
    }

    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        BuglyLog.e("TPush-onTextMessage", message.toString())
    }

    /**
     * The activity name carried by the clicked notification is the scheme to open: MainActivity is
     * opened with it and hands it to UrlSchemeDispatchManager, which needs an Activity.
     */
    override fun onNotificationClickedResult(
        context: Context?,
        notificationClickedResult: XGPushClickedResult?
    ) {
        BuglyLog.e("TPush-onNotificationClickedResult", notificationClickedResult.toString())
        // Stays null when the SDK delivers no result; MainActivity then opens with nothing to
        // dispatch.
        var activityName: String? = null
        if (notificationClickedResult != null) {
            activityName = notificationClickedResult.activityName
        }
        BuglyLog.e("启动协议", activityName)
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity, and
        // without the flag startActivity throws. A null context skips the launch. A null name
        // leaves the intent with no data instead of being parsed.
        context?.startActivity(Intent(context, MainActivity::class.java).setData(activityName?.let { Uri.parse(it) })
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Showing a notification is only logged; nothing is launched until the user clicks it.
     */
    override fun onNotificationShowedResult(context: Context?, showedResult: XGPushShowedResult?) {
        BuglyLog.e("TPush-onNotificationShowedResult", showedResult.toString())
    }


}
