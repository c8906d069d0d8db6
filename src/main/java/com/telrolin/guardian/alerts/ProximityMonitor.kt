package com.telrolin.guardian.alerts

import android.content.Context
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.model.AppConfig
import com.telrolin.guardian.safety.LiveSosFlag
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Proximity alerting: while started, periodically polls nearby active SOS
 * alerts and notifies when an alert is inside the configured alert radius.
 *
 * Dedupe is persisted (SharedPreferences) so a restart doesn't re-notify the
 * same alert.
 */
class ProximityMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val sos = ServiceLocator.sosRepo
    private val config = ServiceLocator.configRepo
    private val location = LocationProvider(context)

    // Dedupe kept in RAM and persisted to prefs. The persisted set is only
    // trusted if it was saved recently (see prefsMaxAgeMs in start()).
    private val alreadyNotified = mutableSetOf<String>()
    private val prefs by lazy {
        context.getSharedPreferences("guardian_proximity", Context.MODE_PRIVATE)
    }

    private var job: Job? = null

    fun start() {
        // Calling start() twice does nothing. After stop() the persisted set is read again and
        // added to the ids already in memory.
        if (job != null) return // already running
        // Only trust the persisted set if it was saved within the last 2 hours.
        val prefsMaxAgeMs = 2 * 60 * 60 * 1000L // 2 hours
        val savedAt = prefs.getLong("notified_saved_at", 0L)
        // A missing timestamp reads as 0, so the age is huge and the cache is cleared. One saved
        // 30 minutes ago (1,800,000 ms < 7,200,000 ms) is reused.
        if (System.currentTimeMillis() - savedAt < prefsMaxAgeMs) {
            alreadyNotified.addAll(prefs.getStringSet("notified_ids", emptySet()) ?: emptySet())
        } else {
            // Stale/absent cache: start fresh.
            prefs.edit().remove("notified_ids").remove("notified_saved_at").apply()
        }
        AlertNotifier.ensureChannel(context)
        job = scope.launch {
            while (isActive) {
                // Cache selected config values in prefs.
                val cfg = try { config.configFlow().first() } catch (_: Exception) { AppConfig() }
                try {
                    context.getSharedPreferences("guardian_cfg_cache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("alertSoundUrl", cfg.alertSoundUrl)
                        .putBoolean("ringWatchEnabled", cfg.ringWatchEnabled)
                        .putInt("ringConfirmWindowSec", cfg.ringConfirmWindowSec)
                        .putInt("ringAlarmSeconds", cfg.ringAlarmSeconds)
                        .putBoolean("reportedPlacesEnabled", cfg.reportedPlacesEnabled)
                        .apply()
                } catch (_: Exception) {}
                // Never surface other people's alerts while this device itself
                // has an active SOS.
                if (!LiveSosFlag.active(context)) {
                    val me = try { location.current() } catch (_: Exception) { null }
                    val alerts = if (me != null) {
                        try { sos.fetchNearbyAlerts(me.first, me.second) } catch (_: Exception) { null }
                    } else {
                        null
                    }
                    val now = System.currentTimeMillis()
                    // No nearby-SOS notification while the signed-in user has guardian mode off.
                    val guardianOn = try {
                        ServiceLocator.authRepo.uid?.let { ServiceLocator.userRepo.getProfile(it) }?.guardianMode != false
                    } catch (_: Exception) { true }
                    for (a in alerts ?: emptyList()) {
                        if (!guardianOn) break
                        if (a.alertId in alreadyNotified) continue
                        // Never notify about anything older than 1 hour; mark it
                        // as handled without calling notify() so it stays suppressed.
                        if (a.startedAt > 0 && now - a.startedAt > 60 * 60 * 1000L) {
                            // This id is persisted only by the save after the loop, which runs
                            // here because alerts is non-null.
                            alreadyNotified.add(a.alertId)
                            continue
                        }
                        val d = a.distanceKm
                        // A negative distance is treated as "within radius" and shown as "nearby"
                        // instead of a formatted distance.
                        if (d < 0 || d <= cfg.alertRadiusKm) {
                            notify(a.alertId, a.victimName, if (d < 0) "nearby" else Geo.prettyDistance(d),
                                a.lat, a.lng)
                        }
                    }
                    // Drop cached ids for alerts that are no longer active, so the
                    // cache can't grow unbounded with stale entries.
                    if (alerts != null) {
                        // An empty result clears the set, but a failed fetch or missing location
                        // leaves it untouched, so one failed poll can't cause repeat
                        // notifications. Ids older than 1 hour stay while their alert is listed,
                        // which keeps them suppressed.
                        alreadyNotified.retainAll(alerts.map { it.alertId }.toSet())
                        prefs.edit().putStringSet("notified_ids", alreadyNotified.toSet())
                            .putLong("notified_saved_at", System.currentTimeMillis()).apply()
                    }
                }
                delay(15_000)
            }
        }
    }

    private fun notify(
        alertId: String,
        name: String,
        dist: String,
        lat: Double,
        lng: Double,
    ) {
        // The id is saved before the notification is shown, so a restart right afterwards doesn't
        // show it again.
        alreadyNotified.add(alertId)
        prefs.edit().putStringSet("notified_ids", alreadyNotified.toSet())
            .putLong("notified_saved_at", System.currentTimeMillis()).apply()
        AlertNotifier.showNearbyAlert(context, alertId, name, dist, lat, lng)
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
