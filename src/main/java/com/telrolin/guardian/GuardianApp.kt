/*
 * Registers the high-importance notification channel that SOS alerts are posted to, each time the
 * app process starts.
 */
package com.telrolin.guardian

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class GuardianApp : Application() {

    companion object {
        const val CHANNEL_ID = "guardian_sos"
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Emergency Alerts",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Nearby SOS alerts from the Guardian network"
            }
            // Creating the channel again with the same CHANNEL_ID on later launches does not make
            // a duplicate.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }
}
