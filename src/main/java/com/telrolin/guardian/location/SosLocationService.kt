package com.telrolin.guardian.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.audio.SegmentRecorder
import com.telrolin.guardian.safety.VoiceGuard
import com.telrolin.guardian.safety.WitnessService
import java.io.File
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that shares the device's location and audio during an
 * active SOS.
 *
 * Started when an SOS becomes active, stopped when it's marked safe. Uses
 * [LocationProvider] (one-shot `currentFull`) every 3s. Shows a persistent
 * ongoing notification so the user knows their location is being shared.
 */
class SosLocationService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var locJob: Job? = null
    private var recorder: SegmentRecorder? = null
    private var wakeLock: PowerManager.WakeLock? = null
    // Holds the delayed recorder start, so a stop within its delay cancels it.
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alertId = intent?.getStringExtra(EXTRA_ALERT_ID)
        // A null intent, which a START_STICKY restart delivers, or a blank alert id takes the stop
        // path, so a restarted service tears itself down instead of resuming.
        val goingToStop = intent?.action == ACTION_STOP || alertId.isNullOrBlank()

        if (goingToStop) {
            // Clean teardown — stops the loop, releases the wake lock, then self-stops.
            stopEverything()
            stopSelf()
            return START_NOT_STICKY
        }

        startForegroundSafely()
        acquireWakeLock()
        // A repeat start keeps the running loop and recorder, and they stay bound to the alert id
        // they were started with.
        if (locJob == null) startLocationUpdates(alertId)
        if (recorder == null) {
            // release the mic from the passive guard before we grab it back for the SOS
            try { if (VoiceGuard.serviceRunning) startService(Intent(this, VoiceGuard::class.java).setAction("vg_pause")) } catch (_: Exception) {}
            // seal the pre-alert witness ring first and upload it so the seconds
            // before the alert are on record
            try {
                val pre = WitnessService.sealNow(applicationContext)
                WitnessService.stop(applicationContext)
                // The index gives each pre-alert file its order, 0 to n-1, in the sealed list.
                if (pre.isNotEmpty()) scope.launch {
                    pre.forEachIndexed { i, f ->
                        try { ServiceLocator.sosRepo.uploadWitnessSegment(alertId, f, i) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}
            // give WitnessService time to release the mic, then start the live recorder
            handler.postDelayed({ if (recorder == null) startRecording(alertId) }, 1500)
        }
        return START_STICKY
    }

    /** Hold a CPU wake lock for the life of the SOS — best-effort. */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "guardian:sos").apply {
                // 60 * 60 * 1000 = 3,600,000 ms. After that the lock lapses by itself even if the
                // SOS is still active. Because it is not reference counted, one release frees it
                // however often it was acquired.
                setReferenceCounted(false); acquire(60 * 60 * 1000L) // 1h cap
            }
        } catch (_: Exception) {}
    }

    private fun startLocationUpdates(alertId: String) {
        // Push a fix every ~3s via one-shot currentFull(), along with
        // battery/net/speed/acc.
        val provider = LocationProvider(applicationContext)
        locJob = scope.launch {
            while (isActive) {
                try {
                    provider.currentFull()?.let { loc ->
                        val (spdMs, heading, acc) = Telemetry.fromLocation(loc)
                        val batt = Telemetry.batteryPercent(applicationContext)
                        val net = Telemetry.networkType(applicationContext)
                        try {
                            // This bounds each push to 8 s. A timeout returns null rather than
                            // throwing, and the loop moves on.
                            withTimeoutOrNull(8_000) {
                                ServiceLocator.sosRepo.updateLocationTelemetry(
                                    alertId, loc.latitude, loc.longitude, batt, net, spdMs, heading, acc
                                )
                            }
                        } catch (_: Exception) { /* offline — next fix retries */ }
                    }
                } catch (_: Exception) { /* no fix */ }
                // The delay counts from the end of the fix and push, so the period is 3 s plus
                // their time, not a fixed rate.
                delay(3_000)
            }
        }
    }

    /** Capture short audio segments and upload them. Best-effort; needs mic grant. */
    private fun startRecording(alertId: String) {
        // Segments that fail to upload are kept in `pending` and retried before
        // the next segment is uploaded.
        val pending = Collections.synchronizedList(ArrayList<Pair<File, Int>>())
        var firstUploadDone = false

        // Each segment gets its own coroutine, so uploads for consecutive segments can overlap.
        val onSegment: (File, Int) -> Unit = { file, seq ->
            scope.launch {
                // 1) retry anything that failed earlier, in order, before this one
                val retry = synchronized(pending) { pending.toList() }
                for ((f, sq) in retry) {
                    try {
                        ServiceLocator.sosRepo.uploadSegment(alertId, f, sq)
                        // This removes every pending entry with this seq, not just this pair.
                        synchronized(pending) { pending.removeAll { it.second == sq } }
                        try { f.delete() } catch (_: Exception) {}
                    } catch (_: Exception) {}
                }
                // 2) then the new segment; on failure keep it for the next retry
                try {
                    ServiceLocator.sosRepo.uploadSegment(alertId, file, seq)
                    try { file.delete() } catch (_: Exception) {}
                    // Only a new segment's success sets "live"; a successful retry does not.
                    if (!firstUploadDone) { firstUploadDone = true; ServiceLocator.sosRepo.setAudioStatus(alertId, "live") }
                } catch (_: Exception) {
                    // The file stays on disk until a later retry uploads it.
                    synchronized(pending) { pending.add(file to seq) }
                }
            }
        }

        recorder = SegmentRecorder(applicationContext, onSegment = onSegment)
        try { recorder?.start() } catch (_: Exception) {}
        // if no segment ever uploads, flag it
        scope.launch { delay(30_000); if (!firstUploadDone && recorder != null) ServiceLocator.sosRepo.setAudioStatus(alertId, "mic_unavailable") }
    }

    private fun stopEverything() {
        // Nulling each field makes a second call, from onDestroy after the stop path, a no-op.
        locJob?.cancel(); locJob = null
        handler.removeCallbacksAndMessages(null)
        try { recorder?.stop() } catch (_: Exception) {}
        recorder = null
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
    }

    override fun onDestroy() { stopEverything(); super.onDestroy() }

    private fun startForegroundSafely() {
        val mgr = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Active SOS", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("SOS active — sharing live location & audio")
            .setContentText("Your responders can follow you until you mark yourself safe.")
            .setOngoing(true)
            .build()
        // On Q and later, the service types passed here have to cover both the location and
        // microphone use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    companion object {
        private const val CHANNEL_ID = "guardian_live_location"
        private const val NOTIF_ID = 5050
        private const val EXTRA_ALERT_ID = "alert_id"
        private const val ACTION_STOP = "com.telrolin.guardian.LIVELOC_STOP"

        fun start(context: Context, alertId: String) {
            val i = Intent(context, SosLocationService::class.java)
                .putExtra(EXTRA_ALERT_ID, alertId)
            // On O and later the service must call startForeground soon after this; onStartCommand
            // does that first on the start path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
            else context.startService(i)
        }

        fun stop(context: Context) {
            val i = Intent(context, SosLocationService::class.java).setAction(ACTION_STOP)
            try {
                // This sends the stop through onStartCommand. If the start is refused, stopService
                // still reaches onDestroy, which runs the same teardown.
                context.startService(i)     // deliver ACTION_STOP → clean teardown
            } catch (_: Exception) { context.stopService(Intent(context, SosLocationService::class.java)) }
        }
    }
}
