package com.telrolin.guardian.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.functions.FirebaseFunctionsException
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.location.ResponderLocationService
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Everything the detail UI reads / does for ONE alert:
 *  - the alert (callable preview, or the live alert once this user is its victim or a responder)
 *  - the evidence lists + sequential playback
 *  - the responder's own GPS, nearby uncovered alerts, second‑victim suggestion
 *  - accept / resolve / confirm‑safe / withdraw / reassurance / concern actions
 */
class AlertDetailViewModel(app: Application) : AndroidViewModel(app) {

    private val sos = ServiceLocator.sosRepo
    private val player = ServiceLocator.audioPlayer
    private val location = LocationProvider(app)

    private val _alert = MutableStateFlow<SosAlert?>(null)
    val alert: StateFlow<SosAlert?> = _alert
    private var alertJob: Job? = null

    private val _evidence = MutableStateFlow<List<String>>(emptyList())
    val evidence: StateFlow<List<String>> = _evidence
    private var evidenceJob: Job? = null

    // Witness evidence for this alert, delivered together with the victim's evidence.
    private val _witnessEvidence = MutableStateFlow<List<String>>(emptyList())
    val witnessEvidence: StateFlow<List<String>> = _witnessEvidence

    private val _playingIndex = MutableStateFlow(-1)   // index playing / auto‑advancing, or -1
    val playingIndex: StateFlow<Int> = _playingIndex

    // My GPS, captured whenever I view this alert (for "uncovered nearby victims").
    private val _myLoc = MutableStateFlow<Pair<Double, Double>?>(null)
    val myLoc: StateFlow<Pair<Double, Double>?> = _myLoc

    // The closest *other* alert that has no responders yet (to suggest "respond to both").
    private val _uncoveredOther = MutableStateFlow<SosAlert?>(null)
    val uncoveredOther: StateFlow<SosAlert?> = _uncoveredOther

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // A separate active alert near the one I just agreed to, with its distance in
    // meters — surfaced as an offer to respond to both.
    private val _secondVictim = MutableStateFlow<Pair<SosAlert, Int>?>(null)
    val secondVictim: StateFlow<Pair<SosAlert, Int>?> = _secondVictim

    // Once this user is a victim/responder the full live SosAlert becomes
    // readable, so stop polling the callable preview.
    private var exactAttached = false
    private var previewJob: Job? = null  // nearby-alert poll also refreshes the preview

    /** Collects the alert's own and witness evidence, replacing any earlier collection. */
    fun attachEvidence(alertId: String) {
        evidenceJob?.cancel()
        evidenceJob = viewModelScope.launch {
            sos.evidenceFlow(alertId).collect { (own, witness) ->
                _evidence.value = own
                _witnessEvidence.value = witness
            }
        }
    }

    private suspend fun refreshPreview(alertId: String) {
        // If the location lookup fails, the last known position is used instead of dropping to
        // none.
        val loc = try { location.current() } catch (_: Exception) { _myLoc.value }
        if (loc != null) _myLoc.value = loc
        val preview = try {
            // With no position at all, the preview is requested with 0.0, 0.0.
            sos.fetchAlertPreview(alertId, loc?.first ?: 0.0, loc?.second ?: 0.0)
        } catch (error: Exception) {
            // Denied / not found: the alert is no longer visible, so clear it.
            // Any other failure keeps the current value.
            if (
                error is FirebaseFunctionsException && (
                    error.code == FirebaseFunctionsException.Code.PERMISSION_DENIED ||
                        error.code == FirebaseFunctionsException.Code.NOT_FOUND
                )
            ) {
                null
            } else {
                // This also skips the exact-alert check below, so a failed fetch never attaches
                // the live alert.
                return
            }
        }
        _alert.value = preview
        // The victim and admitted responders can read the full live alert. Attach it
        // so status and responder changes become real-time.
        val me = ServiceLocator.authRepo.uid.orEmpty()
        // The uid is checked against both the victim and the responders, so either role switches
        // to the live alert.
        if (preview != null && (preview.victimUid == me || preview.responderUids.contains(me))) {
            attachExactAlert(alertId)
        }
    }

    private fun attachExactAlert(alertId: String) {
        // Guards against both the poll loop and accept starting a second live collection for the
        // same alert.
        if (exactAttached) return
        exactAttached = true
        alertJob?.cancel()
        alertJob = viewModelScope.launch {
            sos.alertFlow(alertId).collect { _alert.value = it }
        }
    }

    /**
     * Starts watching one alert: resets the per-alert state, restarts evidence collection, and
     * begins a poll loop that runs until the next load or until the model is cleared.
     */
    fun load(alertId: String) {
        // Per-alert state is reset here.
        exactAttached = false
        alertJob?.cancel()
        previewJob?.cancel()
        attachEvidence(alertId)
        previewJob = viewModelScope.launch {
            while (isActive) {
                // Once the live alert is attached, the preview is no longer fetched, but the
                // nearby-alert part of the loop keeps running.
                if (!exactAttached) {
                    refreshPreview(alertId)
                }

                // Where am I now?
                val myLoc = try { location.current() } catch (_: Exception) { _myLoc.value }
                if (myLoc != null) _myLoc.value = myLoc
                // Without a location no nearby query is made, so the uncovered-alert suggestion
                // clears.
                val nearby = (if (myLoc == null) emptyList()
                    else try { sos.fetchNearbyAlerts(myLoc.first, myLoc.second) } catch (_: Exception) { emptyList() })

                // Closest OTHER alert that no one has picked up yet.
                _uncoveredOther.value = nearby
                    .filter { it.alertId != alertId && it.responders.isEmpty() }
                    .minByOrNull { if (it.distanceKm < 0) Double.MAX_VALUE else it.distanceKm }
                delay(15_000)   // keeps distances/responder list fresh
            }
        }
        // These callbacks are set again on every load, so the latest load owns the playing index.
        player.setOnIndexChange { _playingIndex.value = it }
        player.setOnFinished { _playingIndex.value = -1 }
    }

    fun resolve(alertId: String) {
        viewModelScope.launch { try { sos.resolve(alertId) } catch (_: Exception) { _message.value = "Couldn't resolve the alert right now" } }
    }

    fun clearMessage() { _message.value = null }

    /**
     * Responder lets go of this alert: stop location sharing, drop the live alert
     * and evidence, and fall back to the preview.
     */
    fun withdraw(alertId: String, me: User?) {
        viewModelScope.launch {
            try {
                // The server withdraw comes first. If it fails, no local state is torn down.
                sos.withdrawResponder(alertId, me?.uid.orEmpty())
            } catch (_: Exception) {
                _message.value = "Couldn't withdraw right now"
                return@launch
            }
            try {
                ResponderLocationService.stop(getApplication())
                // Clearing this flag makes the poll loop fetch the preview again. If that fetch is
                // now denied, the alert clears.
                exactAttached = false
                alertJob?.cancel()
                evidenceJob?.cancel()
                _evidence.value = emptyList()
                _witnessEvidence.value = emptyList()
                refreshPreview(alertId)
                _message.value = "You withdrew from this alert. Others have been notified help is still needed."
            } catch (_: Exception) {
                _message.value = "Couldn't withdraw right now"
            }
        }
    }

    /** Responder confirms at the scene that the victim is safe; 3 confirmations are needed. */
    fun confirmSafe(alertId: String, me: User?) {
        viewModelScope.launch {
            try {
                // Location is checked before sign-in, so a signed-out user without location sees
                // the location message.
                val loc = location.current()
                if (loc == null) {
                    _message.value =
                        "Turn on your location to confirm you're at the scene"
                    return@launch
                }
                val uid = me?.uid.orEmpty()
                if (uid.isBlank()) {
                    _message.value = "Sign in again to confirm safe"
                    return@launch
                }
                // Refresh my location doc before letting the server compare it.
                ServiceLocator.userRepo.updateLocation(uid, loc.first, loc.second)
                val n = sos.confirmSafeAtScene(
                    alertId,
                    uid,
                    me?.name ?: "Responder",
                    loc.first,
                    loc.second,
                )
                // A negative count means the distance check failed. For example, n = 2 shows
                // "Confirmed (2/3)", and any n of 3 or more shows the waiting-for-victim text.
                _message.value = when {
                    n < 0 -> "You're not close enough to the victim to confirm safe"
                    n >= 3 -> "3 responders confirmed at the scene — waiting for the victim to confirm"
                    else -> "Confirmed ($n/3). Alert stays active until 3 confirm."
                }
            } catch (_: Exception) {
                _message.value = "Couldn't confirm right now"
            }
        }
    }

    fun dismissSecondVictim() { _secondVictim.value = null }

    fun accept(
        alertId: String,
        me: User?,
        onResult: (Boolean) -> Unit = {},
    ) {
        viewModelScope.launch {
            val loc = try { LocationProvider(getApplication()).current() } catch (_: Exception) { null }
            val uid = me?.uid.orEmpty()
            try {
                if (uid.isBlank() || loc == null) {
                    onResult(false)
                    _message.value = "Turn on location before accepting this alert."
                    return@launch
                }
                // The stored location is updated before joining, so it matches the coordinates
                // sent with the join.
                ServiceLocator.userRepo.updateLocation(uid, loc.first, loc.second)
                sos.addResponder(
                    alertId, uid, me?.name ?: "Guardian", loc.first, loc.second,
                    me?.canRespond == true,
                )
                // Location sharing, the live alert and evidence start only after the server has
                // added this responder.
                ResponderLocationService.start(getApplication(), alertId)
                attachExactAlert(alertId)
                attachEvidence(alertId)
                onResult(true)
            } catch (_: Exception) {
                onResult(false)
                _message.value =
                    "Couldn't accept this alert. Check your responder verification and connection."
                return@launch
            }

            // Second-victim offer is best-effort: the accept already succeeded, so a
            // failed nearby query is only a missed suggestion.
            try {
                val nearby = sos.nearbySecondVictims(alertId)
                // Only the first suggestion is offered.
                _secondVictim.value = nearby.firstOrNull()
            } catch (_: Exception) {}
        }
    }

    /** Respond to the suggested nearby victim too, and tell that victim I'm
     *  coming to them next. */
    fun acceptSecond(me: User?) {
        // The suggestion is read once, before launching, so a later dismiss cannot change which
        // alert gets accepted.
        val (second, meters) = _secondVictim.value ?: return
        // Every outcome clears the second-victim prompt.
        viewModelScope.launch {
            val loc = try { LocationProvider(getApplication()).current() } catch (_: Exception) { null }
            val uid = me?.uid.orEmpty()
            try {
                if (uid.isBlank() || loc == null) {
                    _message.value =
                        "Turn on location before accepting the second alert"
                    _secondVictim.value = null
                    // This return skips the clear at the end, so the prompt is cleared here.
                    return@launch
                }
                ServiceLocator.userRepo.updateLocation(uid, loc.first, loc.second)
                sos.addResponder(second.alertId, uid, me?.name ?: "Guardian", loc.first, loc.second, me?.canRespond == true)
                sos.setResponderMessage(
                    second.alertId,
                    uid,
                    "I'm helping another victim ~${meters} m from you and coming to you next — hold on.",
                )
                // Both the join and the message succeeded.
                _message.value = "Added — you're now responding to both victims"
            } catch (_: Exception) {
                _message.value = "Couldn't accept the second alert right now"
            }
            _secondVictim.value = null
        }
    }

    /** Sets this responder's message on the alert. */
    fun sendReassurance(alertId: String, me: User?, message: String) {
        viewModelScope.launch {
            // A failure is reported on the page.
            try { sos.setResponderMessage(alertId, me?.uid.orEmpty(), message) }
            catch (_: Exception) { _message.value = "Couldn't send your message right now" }
        }
    }

    /** A responder reports a concern at the scene: files a safety report, then
     *  flags the concern on the alert. */
    fun reportResponderConcern(alertId: String, me: User?, kind: String, details: String) {
        viewModelScope.launch {
            try {
                val uid = me?.uid.orEmpty()
                val email = me?.email.orEmpty()
                // The trailing tags identify the alert and the reporter's role.
                sos.fileSafetyReport(
                    uid,
                    email,
                    "RESPONDER concern at scene: $kind",
                    "During active response",
                    "",
                    "${details.ifBlank { "(no details)" }} [alert:$alertId] [role:responder]",
                )
                sos.flagResponderConcern(alertId, me?.uid.orEmpty(), kind)
            } catch (_: Exception) { _message.value = "Couldn't report the concern right now" }
        }
    }

    fun playAll() { _evidence.value.let { if (it.isNotEmpty()) player.play(it) } }
    /**
     * This plays from the newest clip. For example, 4 clips start at index 3.
     */
    fun playLatest() { _evidence.value.let { if (it.isNotEmpty()) player.play(it, it.size - 1) } }
    fun stop() { player.stop(); _playingIndex.value = -1 }

    override fun onCleared() {
        alertJob?.cancel()
        previewJob?.cancel()
        evidenceJob?.cancel()
        // The player comes from ServiceLocator rather than this model's scope, so it is stopped
        // explicitly here.
        player.stop()
        super.onCleared()
    }
}
