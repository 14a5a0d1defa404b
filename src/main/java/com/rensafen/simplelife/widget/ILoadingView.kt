/*
 * Declares the states a loading overlay can show and the retry hook its network-error state uses.
 */
package com.rensafen.simplelife.widget

interface ILoadingView {
    fun showLoading()
    fun showNoNetWork()
    fun showCommonError(txt: String, errorCode: Int? = null)
    fun showLoginStateFailure()
    fun dismiss()

    /**
     * 注册网络异常情况下的刷新回调
     */
    fun registerNoNetworkRefresh(callback: () -> Unit)
}
