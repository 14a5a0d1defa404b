package com.rensafen.simplelife.widget

/**
 * A page is in exactly one of these states at a time.
 */
enum class State {
    LOADING,        //加载中
    NET_ERROR,      //网络错误
    LOGIN_ERROR,    //登录已过期
    NO_DATA,        //空布局
    COMMON_ERROR,   //其他所有异常
    SUCCESS,
    LOADING_DIALOG
}
