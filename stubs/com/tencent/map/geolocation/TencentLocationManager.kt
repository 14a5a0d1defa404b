// Stand-in for Tencent Location SDK's TencentLocationManager: a one-shot fix from Android's
// LocationManager (a recent last-known fix, else one update from the network or GPS provider,
// else an older last-known fix), with the address from Geocoder when the request asks for names.
package com.tencent.map.geolocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Locale

class TencentLocationManager private constructor(private val context: Context) {

    private class Fix(loc: Location, override val address: String, override val city: String) : TencentLocation {
        override val latitude = loc.latitude
        override val longitude = loc.longitude
    }

    /**
     * Returns 0 when the request was made, 2 when no location permission is granted (the listener
     * then gets an error too). The listener is called once, on [looper].
     */
    @SuppressLint("MissingPermission")
    fun requestSingleFreshLocation(request: TencentLocationRequest?, listener: TencentLocationListener, looper: Looper): Int {
        val handler = Handler(looper)
        val level = request?.requestLevel ?: TencentLocationRequest.REQUEST_LEVEL_GEO
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Every failure is reported as ERROR_UNKNOWN, with only the reason text to tell the
            // cases apart, whereas the Tencent SDK also uses other codes such as ERROR_NETWORK.
            handler.post { listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location permission") }
            return 2
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val lastKnown = lm.allProviders.mapNotNull { p ->
            try {
                lm.getLastKnownLocation(p)
            } catch (e: Exception) {
                null
            }
        }.maxByOrNull { it.time }
        if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < FRESH_MS) {
            deliver(lastKnown, level, listener, handler)
            return 0
        }
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { it in lm.allProviders && lm.isProviderEnabled(it) }
        if (provider == null) {
            if (lastKnown != null) deliver(lastKnown, level, listener, handler)
            else handler.post { listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location provider is enabled") }
            return 0
        }
        var done = false
        val updates = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (done) return
                done = true
                lm.removeUpdates(this)
                deliver(location, level, listener, handler)
            }

            // This passes Android's provider name and status code with no description, and Android
            // stops calling onStatusChanged from API 29, whereas the Tencent SDK reports its own
            // status names and codes with a description.
            override fun onStatusChanged(p: String?, status: Int, extras: Bundle?) {
                listener.onStatusUpdate(p, status, null)
            }

            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }
        lm.requestSingleUpdate(provider, updates, looper)
        handler.postDelayed({
            if (!done) {
                done = true
                lm.removeUpdates(updates)
                if (lastKnown != null) deliver(lastKnown, level, listener, handler)
                else listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location fix from $provider")
            }
        }, TIMEOUT_MS)
        return 0
    }

    private fun granted(permission: String) =
        context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED

    private fun deliver(loc: Location, level: Int, listener: TencentLocationListener, handler: Handler) {
        // Any level other than GEO gets the Geocoder address and city, whereas in the Tencent SDK
        // each level (such as ADMIN_AREA or POI) fills a different set of fields.
        if (level == TencentLocationRequest.REQUEST_LEVEL_GEO || !Geocoder.isPresent()) {
            handler.post { listener.onLocationChanged(Fix(loc, "", ""), TencentLocation.ERROR_OK, "ok") }
            return
        }
        // Geocoder blocks on the network, so the names are looked up off the caller's thread.
        Thread {
            val a = try {
                Geocoder(context, Locale.getDefault()).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            val address = a?.let { (0..it.maxAddressLineIndex).joinToString(" ") { i -> it.getAddressLine(i) } } ?: ""
            val fix = Fix(loc, address, a?.locality ?: a?.subAdminArea ?: "")
            handler.post { listener.onLocationChanged(fix, TencentLocation.ERROR_OK, "ok") }
        }.start()
    }

    companion object {
        private const val FRESH_MS = 2 * 60 * 1000L
        private const val TIMEOUT_MS = 30 * 1000L

        @Volatile
        private var instance: TencentLocationManager? = null

        /** One manager per application: a new application (as in each test) gets its own. */
        @JvmStatic
        fun getInstance(context: Context): TencentLocationManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: synchronized(this) {
                instance?.takeIf { it.context === app } ?: TencentLocationManager(app).also { instance = it }
            }
        }
    }
}
