package com.telrolin.guardian.safety

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.R
import com.telrolin.guardian.model.AppConfig

/**
 * Watches for an unexplained smart-ring disconnect and runs a two-phase safety
 * chain (foreground service + quick-action notification, started via an explicit action).
 *  1. Quick-action window — "Ring disconnected, are you OK?" with an inline I'M OK.
 *  2. If ignored — a loud alarm; if that is ignored too, an SOS is triggered.
 *
 * Suppression (an "expected disconnect with NO reconnection" must NEVER ring the
 * alarm):
 *  • manual Disconnect -> RingWatchService.disconnectManually
 *  • disconnect moments after connect (a BLE handshake flap) is not genuine
 *  • a disconnect before any successful connect is ignored
 *  • any reconnection stands everything down
 */
class RingWatchService : Service() {

    companion object {
        const val ACTION_DISCONNECTED = "ring_disconnected"
        const val ACTION_RECONNECTED = "ring_reconnected"
        const val ACTION_IM_OK = "ring_im_ok"

        private const val CH = "ring_watch_v1"
        private const val NID = 90121
        // A disconnect within this many ms of connecting is treated as a transient BLE
        // handshake flap, not a genuine loss of the ring.
        private const val MIN_CONNECTED_MS = 8_000L
        /**
         * Kept in the companion, so this state outlives each service instance. It is read and
         * written from whichever thread reports ring events.
         */
        @Volatile private var everConnected = false
        @Volatile private var connectedAtMs = 0L
        @Volatile private var expectedDisconnect = false

        /** The USER disconnected the ring on purpose — never alarm for that. */
        fun disconnectManually(ctx: Context) {
            expectedDisconnect = true
            // Clearing everConnected makes later disconnects be ignored until a fresh connect.
            // Sending RECONNECTED stands down any chain already running.
            everConnected = false
            send(ctx, ACTION_RECONNECTED)
        }

        fun onRingConnected(ctx: Context) {
            everConnected = true
            expectedDisconnect = false
            connectedAtMs = System.currentTimeMillis()
            send(ctx, ACTION_RECONNECTED)
        }

        fun onRingDisconnected(ctx: Context) {
            // Expected (manual) disconnect with no reconnection -> never ring an alarm.
            if (expectedDisconnect) { expectedDisconnect = false; everConnected = false; return }
            // Ignore a disconnect we never had a successful connection for, or one
            // right after connecting (a BLE flap, not a real loss).
            if (!everConnected) return
            // Example: connected at t, disconnect at t+5,000 ms, 5,000 < 8,000, so it is ignored.
            // A zero connectedAtMs skips this check.
            if (connectedAtMs > 0 && System.currentTimeMillis() - connectedAtMs < MIN_CONNECTED_MS) return
            // Cleared so a repeated disconnect report for the same loss cannot restart the chain.
            everConnected = false
            send(ctx, ACTION_DISCONNECTED)
        }

        /** TEST (developer tool) — force the disconnect path now, bypassing the
         *  connection and flap guards, so the disconnected -> alarm -> SOS chain can be
         *  exercised. */
        fun testSimulateDisconnect(ctx: Context) {
            everConnected = true
            // Backdated by 9,000 ms, just past the 8,000 ms flap window.
            connectedAtMs = System.currentTimeMillis() - (MIN_CONNECTED_MS + 1000L)
            onRingDisconnected(ctx)
        }

        fun onRingReconnected(ctx: Context) {
            // A reconnection is a connection too — restart the flap window.
            everConnected = true
            expectedDisconnect = false
            connectedAtMs = System.currentTimeMillis()
            send(ctx, ACTION_RECONNECTED)
        }

        fun confirmOk(ctx: Context) = send(ctx, ACTION_IM_OK)

        private fun send(ctx: Context, action: String) {
            val i = Intent(ctx, RingWatchService::class.java).setAction(action)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
    }

    private var phaseTimer: CountDownTimer? = null
    private var alarmTimer: CountDownTimer? = null
    private var ringtone: Ringtone? = null
    private var savedAlarmVol = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        val a = intent?.action
        // Post straight away (cheap, no config read) so we appear instantly, and only
        // consult the kill switch for commands that would actually start the watch.
        try {
            // Every start from send() uses startForegroundService on API 26+, so startForeground
            // must run on every command, including the stand-down ones, or the system may stop the
            // app. That is why this posts before anything else.
            startForegroundCompat(buildPrompt("Ring safety",
                if (a == ACTION_DISCONNECTED) "Ring disconnected — checking if you're OK…" else "Ring safety"))
        } catch (_: Exception) { }
        when (a) {
            ACTION_DISCONNECTED -> { startConfirmPhase(); return START_NOT_STICKY }
            // A reconnection and I'M OK end the chain the same way, stopping the timers, the
            // ringtone and the raised volume.
            ACTION_RECONNECTED -> { standDown(); stopSelf(); return START_NOT_STICKY }
            ACTION_IM_OK -> { standDown(); stopSelf(); return START_NOT_STICKY }
            else -> { stopSelf(); return START_NOT_STICKY }
        }
    }

    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= 34)
            // API 34 needs a foreground service type, and it must match the type declared for this
            // service.
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NID, n)
    }

    private fun startConfirmPhase() {
        val cfg = currentConfig()
        // Kill switch disabled the auto-alarm -> do nothing now the service ran.
        if (!cfg.ringWatchEnabled) { stopSelf(); return }
        // The default of 180 gives 180,000 ms. Values under 5, including 0 or negatives, become
        // 5,000 ms.
        val windowMs = cfg.ringConfirmWindowSec.coerceAtLeast(5) * 1000L
        startForegroundCompat(buildPrompt(
            "Ring disconnected — are you OK?",
            "If you took the ring off, tap “I'm OK”. If there's no response, an alarm and SOS will start automatically."))
        // A second disconnect restarts the window instead of running two timers.
        phaseTimer?.cancel()
        phaseTimer = object : CountDownTimer(windowMs, 1000L) {
            override fun onTick(ms: Long) {}
            override fun onFinish() { startAlarmPhase() }
        }.start()
    }

    private fun startAlarmPhase() {
        val cfg = currentConfig()
        // The default of 10 gives 10,000 ms. The floor is 2,000 ms.
        val alarmMs = cfg.ringAlarmSeconds.coerceAtLeast(2) * 1000L
        // Sound a hard warning even in silent/vibrate: the alarm stream at full volume,
        // looping through the ALARM usage.
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Saved so stopAlarm can put the user's alarm volume back.
            savedAlarmVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: Exception) { }
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ringtone = RingtoneManager.getRingtone(applicationContext, uri)?.apply {
                // Looping exists only on API 28+. Below that the tone plays once.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                try { audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build() } catch (_: Exception) { }
                play()
            }
        } catch (_: Exception) { }
        startForegroundCompat(buildPrompt("No response — alarm active",
            "Tap “I'm OK” to stop. If not, an SOS will be sent automatically."))
        alarmTimer?.cancel()
        alarmTimer = object : CountDownTimer(alarmMs, 1000L) {
            override fun onTick(ms: Long) {}
            override fun onFinish() { fireSos() }
        }.start()
    }

    private fun fireSos() {
        // Silences the alarm and restores the volume before handing off to the SOS.
        stopAlarm()
        SosBus.requestSos("ring_disconnected")
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(NID + 1, buildInfo("SOS started",
                    "No response after the ring disconnected — an SOS was triggered."))
        } catch (_: Exception) { }
        stopSelf()
    }

    private fun standDown() { phaseTimer?.cancel(); alarmTimer?.cancel(); stopAlarm() }

    private fun stopAlarm() {
        try { ringtone?.stop() } catch (_: Exception) { }
        ringtone = null
        // -1 means nothing was saved. Resetting it makes the restore happen only once.
        if (savedAlarmVol >= 0) {
            try { (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVol, 0) } catch (_: Exception) { }
            savedAlarmVol = -1
        }
    }

    /**
     * Also covers the system stopping the service mid-chain, so no alarm keeps sounding.
     */
    override fun onDestroy() { standDown(); super.onDestroy() }

    private fun currentConfig(): AppConfig {
        // Read the cached config scalars; fall back to defaults.
        return try {
            // Missing keys give: watch on, a 180 s window and a 10 s alarm.
            val sp = getSharedPreferences("guardian_cfg_cache", Context.MODE_PRIVATE)
            AppConfig(
                ringWatchEnabled = sp.getBoolean("ringWatchEnabled", true),
                ringConfirmWindowSec = sp.getInt("ringConfirmWindowSec", 180),
                ringAlarmSeconds = sp.getInt("ringAlarmSeconds", 10),
            )
        } catch (_: Exception) { AppConfig() }
    }

    private fun okAction(): NotificationCompat.Action {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Tapping I'M OK goes to
        // onStartCommand with ACTION_IM_OK.
        val pi = PendingIntent.getService(this, 1,
            Intent(this, RingWatchService::class.java).setAction(ACTION_IM_OK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Action.Builder(0, "I'm OK", pi).build()
    }

    private fun contentPi(): PendingIntent = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun buildPrompt(title: String, body: String): Notification =
        NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
            .setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setOngoing(true).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentPi())
            .addAction(okAction()).build()

    private fun buildInfo(title: String, body: String): Notification =
        NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
            .setContentText(body).setAutoCancel(true).setContentIntent(contentPi()).build()

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CH) == null)
                nm.createNotificationChannel(NotificationChannel(
                    CH, "Ring connection", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Alerts you if the ring disconnects unexpectedly" })
        }
    }
}
