// Stand-in for TPNS's result/message classes: XGPushRegisterResult, XGPushTextMessage,
// XGPushClickedResult and XGPushShowedResult (plain values delivered to XGPushBaseReceiver).
package com.tencent.android.tpush

class XGPushRegisterResult(val token: String?) {
    override fun toString() = "XGPushRegisterResult(token=$token)"
}

class XGPushTextMessage(val title: String?, val content: String?, val customContent: String?) {
    override fun toString() = "XGPushTextMessage(title=$title, content=$content, customContent=$customContent)"
}

class XGPushClickedResult(val activityName: String?, val title: String?, val content: String?, val customContent: String?) {
    override fun toString() =
        "XGPushClickedResult(activityName=$activityName, title=$title, content=$content, customContent=$customContent)"
}

class XGPushShowedResult(val title: String?, val content: String?, val activity: String?) {
    override fun toString() = "XGPushShowedResult(title=$title, content=$content, activity=$activity)"
}
