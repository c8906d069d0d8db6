package com.telrolin.guardian.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.audio.SegmentRecorder
import com.telrolin.guardian.ble.RingBleManager
import com.telrolin.guardian.ble.RingState
import com.telrolin.guardian.data.SosRepository
import com.telrolin.guardian.data.UserRepository
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.location.SosLocationService
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import com.telrolin.guardian.safety.LiveSosFlag
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.safety.VoiceGuard
import com.telrolin.guardian.safety.WitnessService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {

    var profile: User? = null
    private val sos: SosRepository = ServiceLocator.sosRepo
    private val userRepo: UserRepository = ServiceLocator.userRepo

    private val _ui = MutableStateFlow(SosUiState())
    val ui: StateFlow<SosUiState> = _ui

    private var recorder: SegmentRecorder? = null
    private var timer: Job? = null
    private var locJob: Job? = null
    private var respondersJob: Job? = null

    /** while in-flight, block double taps */
    @Volatile
    private var sosInFlight = false

    /** Location source for the SOS position. */
    private val location = LocationProvider(app)

    private val ring = RingBleManager(app)
    /** Ring connection state, exposed to the UI. */
    val ringState: StateFlow<RingState> = ring.state

    init {
        // On start, adopt an alert this user already has active. Retry a few times, since the
        // Firebase auth user can be briefly null right after login. Also poll while idle so
        // anything missed is still picked up.
        viewModelScope.launch {
            // Three tries, with waits of 1.5 s, 3 s and 4.5 s after each miss. After the third
            // miss this loop gives up, and the 5-second poll below still covers adoption.
            for (attempt in 0 until 3) {
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                if (uid != null) {
                    if (!_ui.value.active) {
                        // A failed lookup counts the same as "no active alert".
                        val id = try { sos.myActiveAlertId(uid) } catch (e: Exception) { null }
                        if (id != null) adoptAlert(id)
                    }
                    break
                }
                delay((attempt + 1) * 1500L)
            }
        }
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled in onCleared. It only looks up alerts while
            // no alert is active.
            while (true) {
                if (!_ui.value.active) {
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                    if (uid != null) {
                        val id = try { sos.myActiveAlertId(uid) } catch (e: Exception) { null }
                        if (id != null) adoptAlert(id)
                    }
                }
                delay(5000)
            }
        }

        // App-wide bus → SOS requests raised elsewhere in the app.
        viewModelScope.launch {
            // Requests that arrive while an alert is active or starting are ignored by the
            // triggerSos guard.
            SosBus.requests.collect { req ->
                triggerSos(alertType = req)
            }
        }
        // Backup requests from a responder → SOS linked to the alert they respond to.
        viewModelScope.launch {
            SosBus.backupRequests.collect {
                triggerResponderBackup(it)
            }
        }

        // BLE ring → trigger the SOS flow (same path as the button). Does NOT auto-connect;
        // the user grants ring permissions via the home-screen UI.
        ring.onSos = { viewModelScope.launch { triggerSos("wearable_ring") } }
    }

    /** Start a backup SOS linked to the alert this user is responding to. */
    fun triggerResponderBackup(relatedAlertId: String) = triggerSos("responder_backup", relatedAlertId)

    /** Adopt an already-active alert of this user. [preloaded] is used when given, else the
     *  alert is fetched once. */
    private fun adoptAlert(id: String, preloaded: SosAlert? = null) {
        // If an alert is already shown, it is never replaced by an adopted one.
        if (_ui.value.active) return
        viewModelScope.launch {
            val a = preloaded ?: runCatching {
                sos.alertCached(id)
            }.getOrNull()
            // When the alert can't be loaded, the position falls back to 0.0, 0.0.
            _ui.value = _ui.value.copy(
                active = true, alertId = id,
                myLat = a?.latitude ?: 0.0, myLng = a?.longitude ?: 0.0,
            )
            startTimer()
            watchResponders(id)
        }
    }

    /** The runtime permissions the ring needs — the UI requests these before [connectRing]. */
    fun ringPermissions(): Array<String> = ring.requiredPermissions()
    /** Manually (re)connect the ring once permissions are granted. */
    fun connectRing() = ring.start()
    /** Disconnect the ring. */
    fun disconnectRing() = ring.stop()

    /** One-time nudge so the Home screen can open the OS location-settings prompt when GPS is off. */
    private val _needsLocation = MutableStateFlow(false)
    val needsLocation: StateFlow<Boolean> = _needsLocation
    fun clearNeedsLocation() { _needsLocation.value = false }

    /** Trigger SOS from UI or ring. Guards against re-entry + missing profile. */
    fun triggerSos(alertType: String = "victim", relatedAlertId: String = "") {
        // The check and the flag set run before the coroutine starts, so a second tap or ring
        // press arriving before the alert exists is dropped. Every early return below must reset
        // sosInFlight, or SOS stays blocked for the rest of this ViewModel's life.
        if (_ui.value.active || sosInFlight) return
        sosInFlight = true
        viewModelScope.launch {
            val me = profile
            // With no profile, the request is dropped without any message. `profile` must be set
            // before an SOS can start.
            if (me == null) { sosInFlight = false; return@launch }
            if (!me.sosEnabled) {
                _ui.value = _ui.value.copy(
                    message = "SOS is turned off for your account (test mode). Ask the admin to enable it."
                )
                sosInFlight = false
                return@launch
            }
            // Without location there is no position to send: ask the user to turn it on.
            if (!location.isLocationEnabled()) {
                _needsLocation.value = true
                _ui.value = _ui.value.copy(message = "Turn on location to send your live position")
                sosInFlight = false
                return@launch
            }
            // Prefer a fresh fix, fall back to the current position.
            val coord = location.freshFix()?.let { it.latitude to it.longitude }
                ?: location.current()
            if (coord == null) {
                _ui.value = _ui.value.copy(
                    message = "Getting your location… please try again in a moment"
                )
                sosInFlight = false
                return@launch
            }
            val (lat, lng) = coord
            // Create the alert.
            val alert = SosAlert(
                userId = me.uid, userName = me.name, userGuardianId = me.guardianId,
                latitude = lat, longitude = lng, status = "active",
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                alertType = alertType,
                relatedAlertId = relatedAlertId,
            )
            // If creation fails, the method returns before the live flag, the location service,
            // the timer or the watcher start. Nothing needs undoing.
            val id = try { sos.createAlert(alert) } catch (e: Exception) {
                _ui.value = _ui.value.copy(message = "Could not start SOS: ${e.message}")
                sosInFlight = false
                return@launch
            }
            // Mark the SOS as live for the rest of the app.
            try {
                LiveSosFlag.set(getApplication(), id)
            } catch (e: Exception) {
            }
            // Pause Voice Guard while the SOS is live.
            try { VoiceGuard.pauseIfRunning(getApplication()) } catch (e: Exception) {}
            sosInFlight = false

            // This replaces the whole state instead of copying it, so a leftover message or
            // feedback prompt from an earlier alert does not carry over.
            _ui.value = SosUiState(
                active = true,
                alertId = id,
                myLat = lat, myLng = lng,
                sharingLocation = true,
                recording = true,
            )
            // Runs in its own coroutine, so a slow or failing notification cannot hold back the
            // rest of SOS start.
            notifyEmergencyContacts(id, me, lat, lng)
            // Seal the witness clips as evidence for this alert.
            val sealedClips = try { WitnessService.sealNow(getApplication()) } catch (e: Exception) { emptyList() }
            // Then stop the witness recorder; nothing here may throw into the coroutine.
            try { WitnessService.stop(getApplication()) } catch (e: Exception) {}
            // Evidence is attached in its own coroutine and any failure is ignored. When nothing
            // was sealed, no call is made.
            if (sealedClips.isNotEmpty()) {
                viewModelScope.launch {
                    runCatching {
                        sos.attachWitnessEvidence(id, sealedClips)
                    }
                }
            }
            // Stream the live location from its own service, handing it only the alert id.
            try { SosLocationService.start(getApplication(), id) } catch (e: Exception) {}
            // Count the elapsed time and follow the responders until resolve/cancel.
            startTimer()
            watchResponders(id)
        }
    }

    /**
     * Fire-and-forget: tell the user's emergency contacts about the new alert, off the SOS start
     * coroutine.
     */
    private fun notifyEmergencyContacts(alertId: String, me: User, lat: Double, lng: Double) {
        viewModelScope.launch {
            runCatching {
                sos.notifyEmergencyContacts(alertId, me, lat, lng)
            }
        }
    }

    /** Follow the alert and mirror its responders into the UI. */
    private fun watchResponders(alertId: String) {
        // Only one collector may write responders. Any earlier one is cancelled before a new alert
        // is followed.
        respondersJob?.cancel()
        respondersJob = viewModelScope.launch {
            sos.alertFlow(alertId).collect { alert ->
                _ui.value = _ui.value.copy(responders = alert.responders)
            }
        }
    }

    /** Keep the timer ticking until the user resolves/cancels. No auto-timeout — the SOS stays "active"
     *  until the victim marks it safe or cancels it. */
    private fun startTimer() {
        timer?.cancel()
        timer = viewModelScope.launch {
            // The count restarts at 0 on each start. For an adopted alert, it measures time since
            // adoption, not since the alert was created.
            var s = 0
            // The loop ends on its own once `active` turns false, even without cancel.
            while (_ui.value.active) {
                _ui.value = _ui.value.copy(elapsedSec = s)
                delay(1000); s++
            }
        }
    }

    fun stillNeedHelp() {
        // The victim still needs help: re-open the alert.
        val id = _ui.value.alertId ?: return
        viewModelScope.launch {
            try {
                sos.reactivate(id)
                // resolvedRemotely is reset only when the re-open succeeds.
                _ui.value = _ui.value.copy(
                    resolvedRemotely = false,
                    message = "Alert re-opened. Responders will keep receiving updates.",
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(message = "Couldn't re-open the alert. Check your connection and try again.")
            }
        }
    }

    /** The victim is safe: stops the live SOS, closes the alert and, if any responder was on it,
     *  asks for incident feedback. */
    fun resolveSos() {
        try { LiveSosFlag.clear(getApplication()) } catch (e: Exception) {}
        try { SosLocationService.stop(getApplication()) } catch (e: Exception) {}
        val id = _ui.value.alertId
        val responded = _ui.value.responders.isNotEmpty()
        recorder?.stop(); recorder = null
        timer?.cancel(); locJob?.cancel()
        respondersJob?.cancel(); respondersJob = null

        viewModelScope.launch {
            // Closing on the server is fire-and-forget. The UI shows the alert closed even if this
            // call fails.
            runCatching { id?.let { sos.resolveAlert(it) } }
        }

        _ui.value = SosUiState(
            showFeedback = responded,
            feedbackAlertId = if (responded) id else null,
            message = "Marked safe. Alert closed.",
        )
    }

    /** Submit the victim's check-in. On a concern it files a safety report about the responders.
     *  Fire-and-forget; always clears the prompt. */
    fun submitIncidentFeedback(ok: Boolean, details: String) {
        // Read before the prompt fields are cleared just below.
        val alertId = _ui.value.feedbackAlertId
        _ui.value = _ui.value.copy(
            showFeedback = false,
            feedbackAlertId = null,
            message = if (ok) "Glad you're safe." else "Thank you — our safety team will review this.",
        )
        // Only a concern files a report.
        if (ok) return
        viewModelScope.launch {
            try {
                // Failures are swallowed, and the user has already seen the thank-you message.
                sos.fileSafetyReport(
                    sourceUid = profile?.uid ?: "",
                    sourceEmail = profile?.email ?: "",
                    summary = "Post-incident concern about responder behaviour",
                    incidentContext = "During/after my SOS just now",
                    responderLabel = "",
                    details = (details.ifBlank { "(no details given)" }) + " [alert:$alertId]",
                )
            } catch (e: Exception) {
            }
        }
    }

    /** Victim entered a responder block PIN that didn't match (they tried to remove the helper).
     *  Reports it for the alert; the responder is kept. */
    fun reportBlockPinFailed(responderUid: String) {
        // With no current alert, nothing is reported and no message is shown.
        val alertId = _ui.value.alertId ?: return
        viewModelScope.launch {
            try { sos.reportBlockPinFailure(alertId, responderUid) } catch (e: Exception) {}
        }
        // The message is shown at once, whatever the outcome of the report.
        _ui.value = _ui.value.copy(
            message = "Wrong PIN. For safety, help was NOT removed and our team was alerted.",
        )
    }

    /** Block a responder from this alert (victim privacy control). */
    fun blockResponder(uid: String) {
        val alertId = _ui.value.alertId ?: return
        viewModelScope.launch {
            try {
                sos.blockResponder(alertId, uid)
                // The success message is shown only after the server call returns without an
                // exception.
                _ui.value = _ui.value.copy(message = "Responder blocked and removed. They can no longer see your location.")
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(message = "Couldn't block right now — try again.")
            }
        }
    }

    /** Victim cancels the SOS as a false alarm; responders are told so. */
    fun cancelAsFalseAlarm() {
        try { LiveSosFlag.clear(getApplication()) } catch (e: Exception) {}
        try { SosLocationService.stop(getApplication()) } catch (e: Exception) {}
        val id = _ui.value.alertId
        recorder?.stop(); recorder = null
        timer?.cancel(); locJob?.cancel()
        respondersJob?.cancel(); respondersJob = null
        viewModelScope.launch {
            runCatching { id?.let { sos.endAlertFalseAlarm(it) } }
        }
        // This reset drops alertId, so blockResponder, reportBlockPinFailed and stillNeedHelp do
        // nothing until a new alert starts.
        _ui.value = SosUiState(message = "Cancelled — responders notified it was a false alarm.")
    }

    fun clearMessage() { _ui.value = _ui.value.copy(message = null) }

    override fun onCleared() {
        recorder?.stop(); timer?.cancel(); locJob?.cancel()
        respondersJob?.cancel()
        ring.stop()
        super.onCleared()
    }
}
