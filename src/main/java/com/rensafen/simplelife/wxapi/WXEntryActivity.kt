/*
 * Receives WeChat's callback intents: onCreate and onNewIntent both pass the intent to
 * IWXAPI.handleIntent, which calls onReq or onResp here. Only a granted SendAuth response starts a
 * backend login through ThirdPartyRequest. Every path ends in finish(), either at once or when
 * that request's onEnd runs.
 */
package com.rensafen.simplelife.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.common.ToastUtil
import com.rensafen.simplelife.login.LoginDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ThirdPartyRequest
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

/**
 * WeChat delivers its answers here. A granted login sends the code to the backend, stores the
 * token it returns and posts LoginWXSuccess; every other answer just closes this screen.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created in onCreate before the first handle call, so it is set whenever an intent is
     * handled.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, LoginDialog.WX_APP_ID, false)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it rather than the intent that
        // started the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // An intent that is not a WeChat answer leaves nothing to wait for.
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp !is SendAuth.Resp) {
            finish()
            return
        }
        when (resp.errCode) {
            // The screen stays open while the code is sent; onEnd closes it.
            BaseResp.ErrCode.ERR_OK -> login(resp.code)
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                ToastUtil.showToast("已取消微信登录")
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                ToastUtil.showToast("微信登录被拒绝")
                finish()
            }
            else -> {
                ToastUtil.showToast("微信登录失败")
                finish()
            }
        }
    }

    private fun login(code: String?) {
        ThirdPartyRequest.wechatLogin(code, object : DialogCallback<String>(this) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                val token = response?.succeed()
                // A null response, a null token and an empty token all count as failure. The
                // message comes from failed() when present, otherwise from the fixed fallback.
                if (token.isNullOrEmpty()) {
                    ToastUtil.showToast(response?.failed() ?: "登录失败")
                } else {
                    // The token is saved before LoginWXSuccess is posted, so anything reacting to
                    // the event runs after the save.
                    FileConfig.get().setStringApply(Constants.TOKEN_DATA, token)
                    EventBus.getDefault().post(LoginManager.LoginWXSuccess())
                }
            }

            // Finishing here rather than in onResponse keeps the activity open for the whole
            // request.
            override fun onEnd() {
                super.onEnd()
                finish()
            }
        })
    }
}
