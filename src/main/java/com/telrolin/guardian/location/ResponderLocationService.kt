package com.telrolin.guardian.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telrolin.guardian.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that, while this user responds to an alert, keeps their position on the
 * profile and has the backend copy it onto the alert, so the victim sees the responder coming.
 */
class ResponderLocationService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var locJob: Job? = null
    private var alertId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_ALERT_ID)
        if (intent?.action == ACTION_STOP || id.isNullOrBlank()) {
            stopUpdates()
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundSafely()
        // A start for another alert moves the updates to that alert.
        if (locJob == null || id != alertId) {
            stopUpdates()
            alertId = id
            startUpdates(id)
        }
        return START_REDELIVER_INTENT
    }

    private fun startUpdates(alertId: String) {
        val provider = LocationProvider(applicationContext)
        locJob = scope.launch {
            // The updates end with the alert: once it is no longer active or pending_safe, the
            // service stops.
            launch {
                ServiceLocator.sosRepo.alertFlow(alertId).first { it != null && it.status != "active" && it.status != "pending_safe" }
                stopSelf()
            }
            while (isActive) {
                try {
                    val uid = ServiceLocator.authRepo.uid
                    val fix = provider.current()
                    if (!uid.isNullOrBlank() && fix != null) {
                        ServiceLocator.userRepo.updateLocation(uid, fix.first, fix.second)
                        ServiceLocator.sosRepo.syncResponderLocation(alertId)
                    }
                } catch (_: Exception) { /* no fix or offline — next round retries */ }
                delay(10_000)
            }
        }
    }

    private fun stopUpdates() {
        locJob?.cancel(); locJob = null
    }

    override fun onDestroy() { stopUpdates(); super.onDestroy() }

    private fun startForegroundSafely() {
        val mgr = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Responding", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Responding to an SOS — sharing your location")
            .setContentText("The person you are helping can see you approach until you withdraw or the alert ends.")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        private const val CHANNEL_ID = "guardian_responder_location"
        private const val NOTIF_ID = 5051
        private const val EXTRA_ALERT_ID = "alert_id"
        private const val ACTION_STOP = "com.telrolin.guardian.RESPONDER_STOP"

        fun start(context: Context, alertId: String) {
            val i = Intent(context, ResponderLocationService::class.java).putExtra(EXTRA_ALERT_ID, alertId)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        fun stop(context: Context) {
            val i = Intent(context, ResponderLocationService::class.java).setAction(ACTION_STOP)
            try { context.startService(i) }
            catch (_: Exception) { context.stopService(Intent(context, ResponderLocationService::class.java)) }
        }
    }
}
