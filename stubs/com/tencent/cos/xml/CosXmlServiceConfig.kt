// Stand-in for Tencent COS SDK's CosXmlServiceConfig: uploads go to the backend stand-in whatever
// the settings, so the builder keeps none of them.
package com.tencent.cos.xml

class CosXmlServiceConfig private constructor() {

    class Builder {
        fun setAppidAndRegion(appid: String?, region: String?): Builder = this

        fun setDebuggable(debuggable: Boolean): Builder = this

        fun isHttps(https: Boolean): Builder = this

        fun builder(): CosXmlServiceConfig = CosXmlServiceConfig()
    }
}
