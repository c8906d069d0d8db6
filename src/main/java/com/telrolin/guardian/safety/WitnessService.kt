package com.telrolin.guardian.safety

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telrolin.guardian.audio.MicClip
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.R
import java.io.File

/**
 * Witness Mode: records the microphone into filesDir/recordings/witness_*.m4a while it is on (by
 * the user, or armed by the safety timer). At SOS start the clips are sealed as evidence.
 */
class WitnessService : Service() {
    companion object {
        private const val CH = "witness_v1"
        private const val NID = 90131

        /** True while the recording was armed by the safety timer rather than by the user. */
        @Volatile var autoArmed = false
            private set
        /** True from start until stop. */
        @Volatile var on = false
            private set
        @Volatile private var instance: WitnessService? = null
        // Clips finished since the last sealNow.
        private val clips = mutableListOf<File>()

        fun start(ctx: Context, auto: Boolean = false) {
            // A timer-armed start never takes over a recording the user turned on.
            autoArmed = auto && (!on || autoArmed)
            on = true
            val i = Intent(ctx, WitnessService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            on = false; autoArmed = false
            ctx.stopService(Intent(ctx, WitnessService::class.java))
        }

        /** Finishes the clip being recorded and hands over every clip recorded since the last seal. */
        fun sealNow(ctx: Context): List<File> {
            instance?.finishClip()
            return synchronized(clips) { clips.toList().also { clips.clear() } }
        }
    }

    private var clip: MicClip? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try { startMicForeground(this, NID, buildNotification()) } catch (_: Exception) { }
        instance = this
        if (clip == null) try {
            val dir = File(filesDir, "recordings").apply { mkdirs() }
            clip = MicClip(this, File(dir, "witness_${System.currentTimeMillis()}.m4a"))
        } catch (_: Exception) { stopSelf() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        finishClip()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun finishClip() {
        val c = clip ?: return
        clip = null
        if (c.finish()) synchronized(clips) { clips.add(c.file) }
    }

    private fun buildNotification(): Notification = micForegroundNotification(
        CH, "Witness Mode", "Witness Mode is recording", "Audio is kept privately on this phone (My Recordings).")
}

/** Starts [service] in the foreground with the microphone type (where the API has one). */
internal fun startMicForeground(service: Service, id: Int, n: Notification) {
    if (Build.VERSION.SDK_INT >= 30) service.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else service.startForeground(id, n)
}

/** The ongoing notification of a microphone service; a tap opens the app. */
internal fun Service.micForegroundNotification(channel: String, channelName: String, title: String, text: String): Notification {
    if (Build.VERSION.SDK_INT >= 26) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(channel) == null)
            nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_LOW))
    }
    val pi = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, channel)
        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
        .setContentText(text)
        .setOngoing(true).setContentIntent(pi).build()
}
