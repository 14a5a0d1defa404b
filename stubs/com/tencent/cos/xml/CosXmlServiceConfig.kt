// Stand-in for Tencent COS SDK's CosXmlServiceConfig: holds the settings; uploads go to the backend
// stand-in whatever the region.
package com.tencent.cos.xml

class CosXmlServiceConfig private constructor(builder: Builder) {
    val appid: String? = builder.appid
    val region: String? = builder.region
    val isDebuggable: Boolean = builder.debuggable
    val isHttps: Boolean = builder.https

    class Builder {
        internal var appid: String? = null
        internal var region: String? = null
        internal var debuggable = false
        internal var https = true

        fun setAppidAndRegion(appid: String?, region: String?): Builder = apply {
            this.appid = appid
            this.region = region
        }

        fun setDebuggable(debuggable: Boolean): Builder = apply { this.debuggable = debuggable }

        fun isHttps(https: Boolean): Builder = apply { this.https = https }

        fun builder(): CosXmlServiceConfig = CosXmlServiceConfig(this)
    }
}
