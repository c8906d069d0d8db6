package com.telrolin.guardian.safety

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.R
import com.telrolin.guardian.data.SettingsRepository

/**
 * Restores Voice Guard after the phone restarts, if the user had it enabled.
 *
 *  • Below API 34: starts Voice Guard directly from BOOT_COMPLETED.
 *  • API 34+: posts a notification that opens the app so the user can turn it back on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored, so Voice Guard is only restored on boot.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            val s = SettingsRepository(context)
            // Nothing is started or posted unless the saved setting is on.
            if (!s.voiceGuardEnabled) return                  // only if user had it ON
            if (Build.VERSION.SDK_INT < 34) {
                VoiceGuard.start(context)
            } else {
                postReenableNotification(context)             // one tap to re-arm
            }
        } catch (e: Exception) { /* never crash the boot receiver */ }
    }

    private fun postReenableNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The channel is created once and reused on later boots.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "Voice Guard restore", NotificationManager.IMPORTANCE_HIGH))
        }
        // Open the app, where the user can turn Voice Guard back on.
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across boots.
        // Mutability must be stated from API 31.
        val pi = PendingIntent.getActivity(context, 41, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Voice Guard is off after restart")
            .setContentText("Your phone restarted. Tap once to turn voice-activated SOS back on.")
            .setStyle(NotificationCompat.BigTextStyle())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // A fixed id replaces any earlier restore notification instead of stacking another.
        try { nm.notify(41001, n) } catch (e: Exception) { /* ignore */ }
    }
    companion object { private const val CH = "voice_guard_restore" }
}
