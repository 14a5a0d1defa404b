/*
 * Provides a full-size overlay that swallows touches and shows one of several panels: a loading
 * spinner, a loading dialog, a network error, a common error, a login error or a no-data message.
 * Every show call goes through switchState, which makes the overlay visible, hides every panel and
 * then reveals the requested one. The retry buttons on both error panels call the callback stored
 * by registerNoNetworkRefresh. The no-data and login-error buttons take a callback passed with
 * each call instead. The overlay starts hidden and dismiss hides it again.
 */
package com.rensafen.simplelife.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.LoginManager
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.widget_loading_view.view.*

open class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), ILoadingView {

    // Defaults to a no-op, so a retry tap before any registration does nothing.
    private var networkRefreshCallback: () -> Unit = {}

    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // With attachToRoot true, inflate returns this view itself, so these layout params make
        // the overlay fill its parent.
        LayoutInflater.from(context).inflate(R.layout.widget_loading_view, this, true).layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        isClickable = true // 拦截事件
        isVisible = false
    }

    override fun showLoading() {
        switchState(State.LOADING)
    }

    fun showLoadingDialog() {
        switchState(State.LOADING_DIALOG)
    }

    // Changes the text only; showLoadingDialog must still be called to display it.
    fun setLoadingMsg(txt: String) {
        loading_dialog_tv.text = txt
    }

    override fun showNoNetWork() {
        switchState(State.NET_ERROR)
    }

    // Code 500 logs out without touching the text or the panels. A null or any other code shows
    // the common error, so showCommonError("", 404) displays 加载失败.
    override fun showCommonError(txt: String, errorCode: Int?) {
        // The panel shows txt, or its own "加载失败" when txt is empty.
        if (errorCode != 500) commonErrorTxt.text = txt.ifEmpty { "加载失败" }
        errorCode?.let {
            if (it == 500){
                LoginManager.getInstance().logout()
            }else{
                switchState(State.COMMON_ERROR)
            }
        } ?:switchState(State.COMMON_ERROR)
    }

    override fun showLoginStateFailure() {
        switchState(State.LOGIN_ERROR)
    }

    // The button appears only when a callback is given; INVISIBLE hides it but keeps its space in
    // the layout.
    fun showNoData(
        txt: String = ResUtils.getStringFromResource(R.string.no_data),
        btnTxt: String = ResUtils.getStringFromResource(R.string.retry),
        callback: (() -> Unit)? = null
    ) {
        noDataTxt.text = txt
        callback?.let {
            noDataBtn.visibility = View.VISIBLE
            noDataBtn.text = btnTxt
            noDataBtn.setOnClickListener { callback() }
        } ?: run {
            noDataBtn.visibility = View.INVISIBLE
        }
        switchState(State.NO_DATA)
    }

    fun showLoginError(callback: (() -> Unit)? = null) {
        // Unlike showLoginStateFailure, this call sets a white background and decides the button's
        // visibility.
        loginStateError.setBackgroundColor(ResUtils.getColorFromResource(R.color.white))
        callback?.let {
            loginStateErrorBtn.visibility = View.VISIBLE
            loginStateErrorBtn.setOnClickListener { callback() }
        } ?: run {
            loginStateErrorBtn.visibility = View.INVISIBLE
        }
        switchState(State.LOGIN_ERROR)
    }

    override fun dismiss() {
        isVisible = false
    }

    override fun registerNoNetworkRefresh(callback: () -> Unit) {
        this.networkRefreshCallback = callback
    }

    // Each case switches a panel on, so every panel must be switched off first; otherwise two
    // panels would show at once.
    private fun switchState(state: State) = run {
        this.isVisible = true
        loading.isVisible = false
        loading_dialog.isVisible = false
        error_layout.isVisible = false
        loginStateError.isVisible = false
        noData.isVisible = false
        when (state) {
            State.NET_ERROR -> {
                error_layout.isVisible = true
                // Both error panels share error_layout, so each error case must also hide the
                // other panel.
                netWorkError.isVisible = true
                // The lambda reads the field at tap time, so a callback registered after this
                // state was shown still runs.
                netWorkErrorBtn.setOnClickListener { networkRefreshCallback() }
                commonError.isVisible = false
            }
            State.COMMON_ERROR -> {
                error_layout.isVisible = true
                commonError.isVisible = true
                commonErrorBtn.setOnClickListener { networkRefreshCallback() }
                netWorkError.isVisible = false
            }
            State.LOADING -> {
                loading.isVisible = true
            }
            State.LOGIN_ERROR -> {
                loginStateError.isVisible = true
            }
            State.NO_DATA -> {
                noData.isVisible = true
            }
            State.SUCCESS -> {
                // The overlay was just made visible above, so dismiss must run last to hide it.
                dismiss()
            }
            State.LOADING_DIALOG -> {
                loading_dialog.isVisible = true
            }
            else -> {

            }
        }
    }

    // This listener lasts only until the next showNoNetWork, which rebinds the button to the
    // registered refresh callback.
    open fun setWorkErrorBtnListener(onClickListener: OnClickListener){
        netWorkErrorBtn.setOnClickListener(onClickListener)
    }

    open fun setWorkErrorBtnVisible(isVisible:Boolean){
        netWorkErrorBtn.isVisible = isVisible
    }

}
