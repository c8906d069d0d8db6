package com.telrolin.guardian.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.data.SosRepository
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AlertsViewModel(app: Application) : AndroidViewModel(app) {

    private val sos: SosRepository = ServiceLocator.sosRepo
    private val location = LocationProvider(app)

    private val _alerts = MutableStateFlow<List<SosAlert>>(emptyList())
    val alerts: StateFlow<List<SosAlert>> = _alerts
    private val myLoc = MutableStateFlow<Pair<Double, Double>?>(null)
    private val radiusKm = 5.0
    private var started = false

    /** true until the first nearby-alerts fetch has completed (success or error). */
    val nearbyLoading = MutableStateFlow(true)
    private val nearby = MutableStateFlow<List<SosAlert>>(emptyList())

    fun start(me: User?) {
        // Start runs once per view model; later calls, and the user passed to them, are ignored.
        if (started) return
        started = true
        // Nearby query on its own 15 s timer; the position is refined alongside it.
        viewModelScope.launch {
            // A last-known fix wins; otherwise the profile position, where 0,0 counts as unset;
            // otherwise null.
            myLoc.value = location.lastKnown()
                ?: me?.takeIf { it.lat != 0.0 || it.lng != 0.0 }?.let { it.lat to it.lng }
            while (isActive) {
                try {
                    val point = myLoc.value
                    nearby.value = sos.fetchNearbyAlerts(point?.first, point?.second)
                } catch (_: Exception) {
                    // keep the previous nearby list
                }
                // Flip the flag after the fetch so the first list shown is the fetched one.
                nearbyLoading.value = false
                // Refine the position with a fresh fix in parallel; the filter, the sort and
                // the next fetch pick it up.
                launch {
                    // A failed or null fix keeps the previous position.
                    val fix = try { location.current() } catch (_: Exception) { null }
                    if (fix != null) myLoc.value = fix
                }
                delay(15_000L)
            }
        }

        // Empty when no user is signed in.
        val uid = ServiceLocator.authRepo.uid.orEmpty()
        viewModelScope.launch {
            combine(nearby, sos.myAcceptedActiveFlow(uid), myLoc) { nb, accepted, loc ->
                Triple(nb, accepted, loc)
            }.collect { (nb, accepted, loc) ->
                val acceptedIds = accepted.map { it.alertId }.toSet()
                // A negative distance means unknown; such alerts pass the radius check.
                val near = nb.filter { it.victimUid != uid }.filter { it.distanceKm < 0 || it.distanceKm <= radiusKm }
                // alerts I accepted stay visible even outside the radius
                val pinned = accepted.filter { it.victimUid != uid }
                    .map { a -> a.also { it.distanceKm = if (loc != null) Geo.distanceKm(loc.first, loc.second, a.lat, a.lng) else -1.0 } }
                // distinctBy keeps the first copy, so a pinned alert wins over its nearby
                // duplicate. Order: accepted, then unanswered, then nearest, with unknown distance
                // last.
                _alerts.value = (pinned + near).distinctBy { it.alertId }.sortedWith(
                    compareByDescending<SosAlert> { it.alertId in acceptedIds }
                        .thenByDescending { it.responders.isEmpty() }
                        .thenBy { if (it.distanceKm < 0) Double.MAX_VALUE else it.distanceKm }
                )
            }
        }
    }
}
