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
import com.telrolin.guardian.notify.EmergencyMessenger
import com.telrolin.guardian.safety.LiveSosFlag
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.safety.VoiceGuard
import com.telrolin.guardian.safety.WitnessService
import com.telrolin.guardian.util.Geo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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
        // Dispatched (not immediate), so a replayed request is taken only after the home screen
        // has handed over the profile.
        viewModelScope.launch(Dispatchers.Main) {
            // Requests that arrive while an alert is active or starting are ignored by the
            // triggerSos guard.
            /**
             * Starts an SOS as soon as [SosBus] reports a pending trigger. Idempotent (guarded by ui.active).
             */
            SosBus.requests.collect { req ->
                // requests replays its last value, so only a request still pending (consume())
                // starts an SOS; consume() runs even when an SOS is already active.
                if (SosBus.consume() && !_ui.value.active)
                    triggerSos(alertType = req)
            }
        }
        // Backup requests from a responder → SOS linked to the alert they respond to.
        viewModelScope.launch(Dispatchers.Main) {
            /**
             * Takes a pending backup request from [SosBus] and, unless an SOS is already active,
             * starts the responder backup for that alert.
             */
            SosBus.backupRequests.collect {
                // consumeBackup() runs before the active check, so a request taken during an active SOS is
                // dropped, not deferred.
                val id = SosBus.consumeBackup() ?: return@collect
                if (!_ui.value.active) triggerResponderBackup(id)
            }
        }

        // BLE ring → trigger the SOS flow (same path as the button). Does NOT auto-connect;
        // the user grants ring permissions via the home-screen UI.
        /** The ring fired the SOS: start it now unless one is already active. */
        ring.onSos = {
            viewModelScope.launch {
                // Return early so a repeat trigger neither re-flashes nor restarts the SOS.
                if (!_ui.value.active) {
                    _ui.value = _ui.value.copy(message = "Ring triggered SOS")
                    triggerSos("wearable_ring")
                }
            }
        }
    }

    /** Start a backup SOS linked to the alert this user is responding to. */
    fun triggerResponderBackup(relatedAlertId: String) = triggerSos("responder_backup", relatedAlertId)

    /** Adopt an already-active alert of this user. [preloaded] is used when given, else the
     *  alert is fetched once. */
    private fun adoptAlert(id: String, preloaded: SosAlert? = null) {
        // If an alert is already shown, it is never replaced by an adopted one.
        if (_ui.value.active) return
        /**
         * Adopts an existing cloud alert as our own live SOS. The alert's coordinates come from the
         * preloaded snapshot if there is one, else from a short live fetch.
         */
        viewModelScope.launch {
            val known = preloaded
                ?: try {
                    // On a 4000 ms timeout or a fetch error, known is null and the UI keeps its
                    // current coordinates.
                    withTimeoutOrNull(4000) {
                        // Wait for the first non-null alert, bounded by 4s.
                        sos.alertFlow(id).first { it != null }
                    }
                } catch (_: Exception) {
                    null
                }
            // Checked after the fetch, since a local SOS may have started during the wait.
            if (_ui.value.active) return@launch // a local SOS already owns the UI
            // Each side effect is guarded on its own, so one failing still lets the UI go live.
            try { LiveSosFlag.set(getApplication(), id) } catch (_: Exception) {}
            try { VoiceGuard.pauseIfRunning(getApplication()) } catch (_: Exception) {}
            _ui.value = _ui.value.copy(
                active = true, alertId = id,
                lat = known?.lat ?: _ui.value.lat, lng = known?.lng ?: _ui.value.lng, // alert location if known
                message = "Your SOS is live",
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
            // With no profile, the request is dropped with a message. `profile` must be set
            // before an SOS can start.
            if (me == null) {
                sosInFlight = false
                _ui.value = _ui.value.copy(message = "Your profile is still loading. Try again in a moment.")
                return@launch
            }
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
                victimUid = me.uid, victimName = me.name, guardianId = me.guardianId,
                lat = lat, lng = lng, status = "active",
                startedAt = System.currentTimeMillis(),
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
                lat = lat, lng = lng,
                locationOn = true,
                recordingOn = true,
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
                        uploadWitnessSegments(sealedClips, id)
                    }
                }
            }
            // Stream the live location from its own service, handing it only the alert id.
            try { SosLocationService.start(getApplication(), id) } catch (e: Exception) {
                _ui.value = _ui.value.copy(locationOn = false, message = "Couldn't start sharing your live location.")
            }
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
                textEmergencyContacts(me, alertId, lat, lng)
            }
        }
    }

    /**
     * Texts the user's emergency contacts a message with a tracking link and reports the
     * outcome in the UI state.
     */
    private suspend fun textEmergencyContacts(user: User, alertId: String, lat: Double, lng: Double) {
        // contactsNotified ends as -1 if any lookup or send throws, 0 with no contacts, else the
        // sendSms result; only that last path sets a message.
        val contacts = try { ServiceLocator.contactsRepo.getContacts(user.uid) } catch (_: Exception) {
            _ui.value = _ui.value.copy(contactsNotified = -1); return
        }
        if (contacts.isEmpty()) { _ui.value = _ui.value.copy(contactsNotified = 0); return }
        try {
            val cfg = ServiceLocator.configRepo.getConfig()
            // A blank base URL is passed to trackingLink as null.
            val link = EmergencyMessenger.trackingLink(alertId, lat, lng, cfg.liveTrackingBaseUrl.ifBlank { null })
            val body = EmergencyMessenger.buildMessage(user.name, link, cfg.sosMessage)
            val sms = EmergencyMessenger.sendSms(getApplication(), contacts, body)
            // -2: SMS could not go out until the user allows it.
            val text = when {
                sms == -2 -> "Family NOT notified \u2014 tap Allow on the SMS banner, then re-trigger"
                // Zero, and negatives other than -2, get the generic failure text.
                sms > 0 -> "SMS sent to $sms emergency contact(s)"
                else -> "Could not send family SMS"
            }
            _ui.value = _ui.value.copy(contactsNotified = sms, message = text)
        } catch (_: Exception) {
            _ui.value = _ui.value.copy(contactsNotified = -1)
        }
    }

    internal suspend fun uploadWitnessSegments(
        files: List<File>,
        id: String
    ) {
        files.forEachIndexed { idx, f ->
            try {
                // The list position is passed as the segment index, so list order matters.
                sos.uploadWitnessSegment(id, f, idx)
            } catch (e: Exception) {
                // best effort: keep going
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
                onAlertUpdate(alert, this)
            }
        }
    }

    /**
     * Collects alert updates. Once the active alert is marked resolved, clears the live SOS flag,
     * stops the timer, resets the UI state and stops collecting; otherwise refreshes responder info.
     */
    private fun onAlertUpdate(value: SosAlert?, scope: CoroutineScope) {
        // Only a resolved update for the alert currently shown ends the session; other updates
        // fall through to the checks below.
        if (value != null && value.status == "resolved" && _ui.value.active &&
            _ui.value.alertId == value.alertId
        ) {
            // A failure clearing the flag is ignored so the timer stop and UI reset still run.
            try { LiveSosFlag.clear(getApplication()) } catch (_: Exception) {}
            // Closed elsewhere (the alert page, the admin): stop the live location and audio too.
            try { SosLocationService.stop(getApplication()) } catch (_: Exception) {}
            timer?.cancel()
            _ui.value = SosUiState(
                message = if (value.falseAlarm) {
                    "Alert cancelled."
                } else {
                    "Alert closed. Stay safe."
                }
            )
            // Cancelling the scope stops this collector, and the return skips the refresh for this
            // final value.
            scope.cancel()
            return
        }
        if (value == null) return
        if (!_ui.value.active) return
        // A position of (0,0) is treated as missing, so the last shown location is kept for both
        // coordinates.
        val vLat = if (value.lat == 0.0 && value.lng == 0.0) {
            _ui.value.lat
        } else {
            value.lat
        }
        val vLng = if (value.lat == 0.0 && value.lng == 0.0) {
            _ui.value.lng
        } else {
            value.lng
        }
        // -1 means no responder has a usable location.
        var nearest = -1.0
        var latestMsg = ""
        var latestAt = 0L
        val respList = ArrayList<ResponderInfo>()

        for (r in value.responders) {
            val rLat = (r["lat"] as? Number)?.toDouble() ?: 0.0
            val rLng = (r["lng"] as? Number)?.toDouble() ?: 0.0
            var dKm = -1.0
            if (rLat != 0.0 || rLng != 0.0) {
                dKm = Geo.distanceKm(vLat, vLng, rLat, rLng)
                if (nearest < 0 || dKm < nearest) nearest = dKm
            }
            val msg = (r["message"] as? String) ?: ""
            val accAt = (r["acceptedAt"] as? Number)?.toLong() ?: 0L
            // Using >= lets a later responder win ties on acceptedAt, and lets a message with
            // acceptedAt 0 count while nothing newer has been seen.
            if (msg.isNotBlank() && accAt >= latestAt) {
                latestAt = accAt
                latestMsg = msg
            }
            respList.add(
                ResponderInfo(
                    uid = (r["uid"] as? String) ?: "",
                    name = (r["name"] as? String) ?: "Responder",
                    distanceKm = dKm,
                    message = msg,
                    verified = (r["verified"] as? Boolean) ?: false,
                    acceptedAt = accAt,
                )
            )
        }

        if (respList.size > 1) {
            // Unknown distances (-1) sort last; sortBy is stable, so equal distances keep their
            // input order.
            respList.sortBy { if (it.distanceKm < 0) Double.MAX_VALUE else it.distanceKm }
        }

        // segmentsUploaded takes the larger of the two counts, e.g. segmentsCount 3 with 5 segments
        // listed shows 5.
        _ui.value = _ui.value
            .copy(
                responderCount =
                    value.responders.size,
                nearestKm =
                    nearest,
                responderMessage =
                    latestMsg,
                responders =
                    respList,
                lat = vLat,
                lng = vLng,
                moving = value.moving,
                radiusKm =
                    value.currentRadiusKm,
                segmentsUploaded =
                    maxOf(
                        value.segmentsCount,
                        value.segments.size.toLong()
                    ).toInt(),
                acceptedCount =
                    value.responders.size,
                mvState = value.mv ?: emptyMap(),
                pendingSafe =
                    value.status ==
                            "pending_safe"
            )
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
                // pendingSafe is reset only when the re-open succeeds.
                _ui.value = _ui.value.copy(
                    pendingSafe = false,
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
            /** Resolves the cloud SOS with [id], ignoring failures. */
            /**
             * A null id is a no-op, and the UI state is never touched.
             */
            id?.let { try { sos.resolve(it) } catch (_: Exception) {} }
        }

        _ui.value = SosUiState(
            askFeedback = responded,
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
            askFeedback = false,
            feedbackAlertId = null,
            message = if (ok) "Glad you're safe." else "Thank you — our safety team will review this.",
        )
        // Only a concern files a report.
        if (ok) return
        viewModelScope.launch {
            try {
                // Failures are swallowed, and the user has already seen the thank-you message.
                sos.fileSafetyReport(
                    reporterUid = profile?.uid ?: "",
                    reporterEmail = profile?.email ?: "",
                    situation = "Post-incident concern about responder behaviour",
                    whenText = "During/after my SOS just now",
                    whereText = "",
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
        /** Ends a live cloud SOS as a false alarm. */
        viewModelScope.launch {
            /**
             * A null id sends nothing; exceptions from both resolve calls are swallowed.
             */
            // Mark it resolved as a false alarm; if that fails, fall back to a plain resolve.
            id?.let {
                try { sos.resolveAsFalseAlarm(it) } catch (_: Exception) {
                    try { sos.resolve(it) } catch (_: Exception) {}
                }
            }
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
