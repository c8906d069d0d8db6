package com.telrolin.guardian.safety

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.R
import java.io.File
import java.io.RandomAccessFile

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
        try { startForegroundCompat(buildNotification()) } catch (_: Exception) { }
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

    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= 30) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NID, n)
    }

    private fun buildNotification(): Notification {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CH) == null)
                nm.createNotificationChannel(NotificationChannel(CH, "Witness Mode", NotificationManager.IMPORTANCE_LOW))
        }
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Witness Mode is recording")
            .setContentText("Audio is kept privately on this phone (My Recordings).")
            .setOngoing(true).setContentIntent(pi).build()
    }
}

/** One microphone recording (AAC .m4a) into [file], started at once. */
internal class MicClip(ctx: Context, val file: File) {
    private val out = RandomAccessFile(file, "rw")
    @Suppress("DEPRECATION")
    private val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()

    init {
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(out.fd)
            rec.prepare()
            rec.start()
        } catch (e: Exception) { rec.release(); out.close(); file.delete(); throw e }
    }

    /** Ends the recording; false (and the file dropped) when nothing was captured. */
    fun finish(): Boolean {
        // stop() throws when no audio was captured.
        val ok = try { rec.stop(); true } catch (_: Exception) { false }
        rec.release()
        try { out.close() } catch (_: Exception) { }
        if (!ok) file.delete()
        return ok
    }
}
