// Stand-in for Tencent Location SDK's TencentLocationRequest: only the request level is used
// (GEO = coordinates only; NAME also looks up the address).
package com.tencent.map.geolocation

class TencentLocationRequest private constructor() {
    var requestLevel: Int = REQUEST_LEVEL_GEO
        private set

    fun setRequestLevel(level: Int): TencentLocationRequest = apply { requestLevel = level }

    companion object {
        const val REQUEST_LEVEL_GEO = 0
        const val REQUEST_LEVEL_NAME = 1

        @JvmStatic
        fun create(): TencentLocationRequest = TencentLocationRequest()
    }
}
