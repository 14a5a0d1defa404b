/*
 * Checks whether the app's notifications are enabled and opens the system settings screen where
 * the user can turn them on.
 */
package com.rensafen.simplelife.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity

object NotificationUtil {

    /**
     * Whether the user allows this app's notifications. A null activity counts as not allowed.
     */
    fun isPermissionOpen(context: FragmentActivity?): Boolean {
        if (context == null) return false
        // NotificationManagerCompat reads the app-wide notification switch.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Opens the system page of this app's notification settings (the app details page before 8.0).
     */
    fun openPermissionSetting(context: FragmentActivity?) {
        if (context == null) return
        // 8.0 is API 26 (O); from there the notification settings page takes the package as an
        // extra, while older systems get the app details page addressed by a package URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
        }
        // Started from the given activity, so no new-task flag is needed.
        context.startActivity(intent)
    }
}
