/*
 * Polls the location every 20 seconds while the repository is enabled, and checks whether the
 * position lies within any stored zone's radius. Entering a zone starts a countdown that is
 * published through prompt. If the countdown reaches zero before markSafe is called, the prompt is
 * cleared and an SOS is requested through SosBus. Leaving every zone cancels the countdown, and
 * stop resets all state.
 */
package com.telrolin.guardian.safety

import android.content.Context
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Watches the user's location; when entering a hotspot zone it asks
 *  "you safe?" and triggers an SOS automatically if unanswered. */
class HotspotMonitor(private val context: Context, private val scope: CoroutineScope) {

    data class Prompt(val active: Boolean = false, val zoneName: String = "", val secondsLeft: Int = 0)

    private val repo = HotspotRepository(context)
    private val provider = LocationProvider(context)
    private val _prompt = MutableStateFlow(Prompt())
    val prompt: StateFlow<Prompt> = _prompt

    /**
     * Read only when a countdown begins, so a change applies to the next prompt.
     */
    var windowSeconds = 300
    private var currentZoneId: String? = null
    private var watchJob: Job? = null
    private var countdownJob: Job? = null

    fun start() {
        // A second call does not start a second polling loop.
        if (watchJob != null) return
        watchJob = scope.launch {
            while (isActive) {
                try {
                    if (repo.enabled) {
                        provider.current()?.let { evaluate(it.first, it.second) }
                    }
                } catch (_: Exception) { /* ignore */ }
                // The delay is outside the try, so a failed poll still waits 20 seconds before
                // retrying.
                delay(20_000L)
            }
        }
    }

    fun stop() {
        watchJob?.cancel(); watchJob = null
        countdownJob?.cancel(); countdownJob = null
        currentZoneId = null
        _prompt.value = Prompt()
    }

    /** User confirmed being safe. */
    fun markSafe() {
        // currentZoneId is kept, so staying in the same zone does not prompt again.
        countdownJob?.cancel(); countdownJob = null
        _prompt.value = Prompt()
    }

    private fun evaluate(lat: Double, lng: Double) {
        // When zones overlap, the first match in list order wins. Kilometres are converted to
        // metres: 0.15 km becomes 150, which is inside a 200 m radius.
        val zone = repo.list().firstOrNull { z ->
            Geo.distanceKm(lat, lng, z.lat, z.lng) * 1000.0 <= z.radiusMeters
        }
        if (zone == null) {
            if (currentZoneId != null || _prompt.value.active) {
                currentZoneId = null; countdownJob?.cancel(); countdownJob = null
                _prompt.value = Prompt()
            }
            return
        }
        // Later polls inside the same zone leave the running countdown alone.
        if (currentZoneId != zone.id) {
            currentZoneId = zone.id
            beginPrompt(zone.name)
        }
    }

    private fun beginPrompt(zoneName: String) {
        countdownJob?.cancel()
        countdownJob = scope.launch {
            var remaining = windowSeconds
            _prompt.value = Prompt(true, zoneName, remaining)
            while (isActive && remaining > 0) {
                delay(1000L)
                remaining--
                _prompt.value = _prompt.value.copy(secondsLeft = remaining)
            }
            // Cancellation skips the SOS.
            if (!isActive || remaining > 0) return@launch
            // no response → assume danger, fire SOS
            _prompt.value = Prompt()
            SosBus.requestSos("hotspot_no_confirm")
            // re-arm after a breather if still inside
            delay(2000L)
            // Re-arms the countdown only while a zone is still recorded.
            if (currentZoneId != null) beginPrompt(zoneName)
        }
    }
}
