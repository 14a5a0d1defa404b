/*
 * A bottom sheet offers three actions: cancel, WeChat sign-in and Weibo sign-in. The WeChat path
 * only sends an authorization request and closes. The Weibo path keeps its API object in the
 * companion so the activity's result can reach it, then trades the Weibo uid and access token with
 * the backend for the app's own token. The sheet is dismissed right after either request is sent,
 * so later callbacks use the activity and never this sheet's views.
 */
package com.rensafen.simplelife.login

import android.app.Activity
import android.widget.TextView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ThirdPartyRequest
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.core.BottomPopupView
import org.greenrobot.eventbus.EventBus

/**
 * Bottom popup offering WeChat and Weibo login. WeChat answers through wxapi/WXEntryActivity;
 * Weibo answers to the listener here. Either way the backend's token is stored under
 * Constants.TOKEN_DATA and LoginWXSuccess/LoginWBSuccess is posted.
 */
class LoginDialog(private val activity: Activity) : BottomPopupView(activity) {

    override fun getImplLayoutId(): Int = R.layout.dialog_login

    override fun onCreate() {
        findViewById<TextView>(R.id.cancelView).setOnClickListener {
            dismiss()
        }
        //微信登录
        findViewById<TextView>(R.id.loginWX).setOnClickListener {
            val api = WXAPIFactory.createWXAPI(activity, WX_APP_ID, false)
            // Without the WeChat app, no request is sent and the sheet stays open so the user can
            // still choose Weibo.
            if (!api.isWXAppInstalled) {
                ToastUtil.showToast("请先安装微信")
                return@setOnClickListener
            }
            api.registerApp(WX_APP_ID)
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // The state is "login_" followed by the millisecond clock, so each request carries a
            // distinct value.
            req.state = "login_" + System.currentTimeMillis()
            api.sendReq(req)
            dismiss()
        }
        //微博登录
        findViewById<TextView>(R.id.loginWB).setOnClickListener {
            // Kept in the companion because the authorization result comes back through the
            // hosting activity, not through this sheet, which is dismissed below.
            val wbApi = WBAPIFactory.createWBAPI(activity).also { Companion.wbApi = it }
            wbApi.registerApp(activity, AuthInfo(activity, WB_APP_KEY, "https://api.weibo.com/oauth2/default.html", ""))
            wbApi.authorize(activity, object : WbAuthListener {
                override fun onComplete(token: Oauth2AccessToken?) {
                    weiboLogin(token)
                }

                override fun onError(error: UiError?) {
                    ToastUtil.showToast("微博授权失败")
                }

                override fun onCancel() {
                    ToastUtil.showToast("已取消微博登录")
                }
            })
            dismiss()
        }
    }

    private fun weiboLogin(token: Oauth2AccessToken?) {
        ThirdPartyRequest.weiboLogin(token?.uid, token?.accessToken, object : DialogCallback<String>(activity) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                val authToken = response?.succeed()
                // A null or empty token counts as a failure; the server's failure text is shown,
                // or a generic message when there is none.
                if (authToken.isNullOrEmpty()) {
                    ToastUtil.showToast(response?.failed() ?: "登录失败")
                    return
                }
                // The token is stored before the event is posted, so subscribers already find it
                // in FileConfig.
                FileConfig.get().setStringApply(Constants.TOKEN_DATA, authToken)
                EventBus.getDefault().post(LoginManager.LoginWBSuccess())
            }
        })
    }

    companion object {
        /** The Weibo sign-in under way; BaseActivity.onActivityResult hands Weibo's answer to it. */
        var wbApi: IWBAPI? = null

        /** The same ids the share popups register with. */
        const val WX_APP_ID = "WX_APP_ID_PLACEHOLDER"
        const val WB_APP_KEY = "WB_APP_KEY_PLACEHOLDER"
    }
}
