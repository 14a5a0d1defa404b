/*
 * Shared string keys and one request code, kept as compile-time constants in a companion object so
 * callers write Constants.NAME.
 */
package com.rensafen.simplelife.common

open class Constants {
    companion object {
        //通知
        const val Notify = "Notification"

        //请求类型
        const val PARAM_TYPE = "type"

        //数据传送
        const val PARAM_DATA = "data"

        //请求ID
        const val PARAM_ID = "id"

        //搜索历史
        const val SEARCH_HISTORY = "SearchHistory"

        //用户登录的token
        const val TOKEN_DATA = "Authorization"

        //所有广告的数据
        const val ALL_ADS = "ALL_ADS"

        const val USER_INFO = "UserInfo"

        const val PARAM_TITLE = "title"

        const val REQUEST_CODE_SETTING = 1000
    }
}
