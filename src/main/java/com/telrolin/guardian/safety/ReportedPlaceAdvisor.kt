package com.telrolin.guardian.safety

import android.content.Context
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.alerts.AlertNotifier
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.model.ReportedPlace
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Non-emergency safety advisory. Sends a heads-up notification if the user is near a
 * community-reported place that wasn't reported by the user themselves. The per-place cooldown is
 * persisted in shared preferences, so an area is flagged at most once every few hours.
 */
class ReportedPlaceAdvisor(private val context: Context, private val scope: CoroutineScope) {

    private val location = LocationProvider(context)
    private val places = MutableStateFlow<List<ReportedPlace>>(emptyList())
    private var placesJob: Job? = null
    private var tickJob: Job? = null
    var myUid: String? = null

    fun start() {
        // The placesJob check makes repeated start() calls no-ops. stop() clears both jobs so
        // start() can run again.
        if (placesJob != null) return
        placesJob = scope.launch {
            ServiceLocator.sosRepo.reportedPlacesFlow().collect { places.value = it }
        }
        tickJob = scope.launch {
            while (isActive) {
                // The first check runs immediately, then every CHECK_MS.
                evaluate()
                delay(CHECK_MS)
            }
        }
    }

    fun stop() {
        placesJob?.cancel(); placesJob = null
        tickJob?.cancel(); tickJob = null
    }

    private suspend fun evaluate() {
        // Respect the user's in-app kill-switch.
        try {
            val on = context.getSharedPreferences("guardian_cfg_cache", Context.MODE_PRIVATE)
                .getBoolean("reportedPlacesEnabled", true)
            if (!on) return
        } catch (_: Exception) {}
        val list = places.value
        if (list.isEmpty()) return
        // With no position fix, the whole tick is skipped and no stamps are written.
        val pos = try { location.current() } catch (_: Exception) { null } ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        for (p in list) {
            if (p.lat == 0.0 && p.lng == 0.0) continue   // no coordinates — can't do proximity
            // A blank reporterUid never matches, and a null myUid skips nothing.
            if (p.reporterUid.isNotBlank() && p.reporterUid == myUid) continue  // not your own
            // Zero or negative radii fall back to 2 km.
            val radius = if (p.radiusKm > 0) p.radiusKm else 2.0
            val d = Geo.distanceKm(pos.first, pos.second, p.lat, p.lng)
            if (d > radius) continue
            val key = "adv_${p.id}"
            val last = prefs.getLong(key, 0L)
            if (now - last < ADVISE_COOLDOWN_MS) continue
            // The stamp is keyed by place id and written before notifying, so each place fires at
            // most once per cooldown. A missing stamp reads as 0 and always passes.
            prefs.edit().putLong(key, now).apply()

            val what = listOf(p.reason, p.note).filter { it.isNotBlank() }.joinToString(" — ")
                .ifBlank { "safety concerns reported here" }
            val where = p.name.ifBlank { "a community-reported area" }
            val dist = Geo.prettyDistance(d)
            AlertNotifier.showInfo(
                context,
                "Safety advisory — stay aware",
                "You're near “$where” ($dist away). Community report: $what. " +
                    "This is an awareness note, not an emergency."
            )
        }
    }

    companion object {
        private const val PREFS = "reported_place_advisor"
        private const val CHECK_MS = 60_000L
        // Don't re-advise for the same place more than once every 6 hours (persisted, so it survives
        // restarts).
        private const val ADVISE_COOLDOWN_MS = 6 * 60 * 60_000L
    }
}
