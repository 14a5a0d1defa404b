// Stand-in for Tencent Location SDK's TencentLocation: a fix from Android's LocationManager.
package com.tencent.map.geolocation

interface TencentLocation {
    val latitude: Double
    val longitude: Double
    /** Filled by a Geocoder lookup when the request level asks for names; otherwise "". */
    val address: String
    val city: String

    companion object {
        const val ERROR_OK = 0
        const val ERROR_UNKNOWN = 404
    }
}
