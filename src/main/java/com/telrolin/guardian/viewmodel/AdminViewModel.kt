package com.telrolin.guardian.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.data.AdminRepository
import com.telrolin.guardian.model.AdminStats
import com.telrolin.guardian.model.AppConfig
import com.telrolin.guardian.model.ReportedPlace
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val admin = ServiceLocator.adminRepo
    private val configRepo = ServiceLocator.configRepo

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError
    private val _stats = MutableStateFlow(AdminStats())
    val stats: StateFlow<AdminStats> = _stats
    private val _liveAlerts = MutableStateFlow<List<SosAlert>>(emptyList())
    val liveAlerts: StateFlow<List<SosAlert>> = _liveAlerts
    /** Ops events streamed from the admin repository. */
    private val _opsEvents = MutableStateFlow<List<AdminRepository.OpsEvent>>(emptyList())
    val opsEvents: StateFlow<List<AdminRepository.OpsEvent>> = _opsEvents
    private val _history = MutableStateFlow<List<SosAlert>>(emptyList())
    val history: StateFlow<List<SosAlert>> = _history
    private val _users = MutableStateFlow<List<User>>(emptyList())
    val users: StateFlow<List<User>> = _users
    private val _config = MutableStateFlow(AppConfig())
    /**
     * The config as last read, for the editor.
     */
    val config: StateFlow<AppConfig> = _config
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved
    private val _loginBusy = MutableStateFlow(false)
    val loginBusy: StateFlow<Boolean> = _loginBusy
    /** "admin" gets the whole console, "safety" the Live and Ops tabs only; read at sign-in. */
    private val _role = MutableStateFlow("")
    val role: StateFlow<String> = _role
    /** Filed safety reports (newest first) and reported places, for the admin's review tabs. */
    private val _reports = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
    val reports: StateFlow<List<Map<String, Any?>>> = _reports
    private val _places = MutableStateFlow<List<ReportedPlace>>(emptyList())
    val places: StateFlow<List<ReportedPlace>> = _places

    /** Ephemeral admin-action feedback (delete/toggle result, e.g. perms error). */
    private val _userMsg = MutableStateFlow<String?>(null)
    val userMsg: StateFlow<String?> = _userMsg

    /** Result/feedback of the "clear all active alerts" bulk action. */
    private val _clearMsg = MutableStateFlow<String?>(null)
    val clearMsg: StateFlow<String?> = _clearMsg

    /** Mark an ops event handled; failures are ignored. */
    fun markOpsHandled(eventId: String) {
        viewModelScope.launch {
            try {
                admin.markOpsEventHandled(eventId)
            } catch (e: Exception) {
            }
        }
    }

    /** Reload the alert history for the History view. */
    fun refreshHistory() {
        viewModelScope.launch { _history.value = ServiceLocator.sosRepo.fetchAlertHistory(150L) }
    }

    /** Reload the safety reports and reported places for the review tabs. */
    fun refreshReview() {
        viewModelScope.launch {
            _reports.value = ServiceLocator.sosRepo.fetchSafetyReports()
            _places.value = ServiceLocator.sosRepo.fetchReportedPlaces()
        }
    }

    /** Approve a pending reported place so everyone near it is warned, then reload the list. */
    fun approvePlace(id: String) =
        reviewPlace("Couldn't update — is admin claim set?") { ServiceLocator.sosRepo.approveReportedPlace(id) }

    /** Delete a reported place, then reload the list. */
    fun deletePlace(id: String) =
        reviewPlace("Couldn't delete — is admin claim set?") { ServiceLocator.sosRepo.deleteReportedPlace(id) }

    private fun reviewPlace(failure: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
            } catch (e: Exception) {
                _userMsg.value = failure
            }
            refreshReview()
        }
    }

    /** Add a broadcast to admin_broadcasts; a blank title or message sends nothing. */
    fun sendBroadcast(title: String, body: String) {
        if (title.isBlank() || body.isBlank()) { _userMsg.value = "Enter a title and a message"; return }
        viewModelScope.launch {
            try {
                ServiceLocator.sosRepo.sendAdminBroadcast(title.trim(), body.trim())
                _userMsg.value = "Broadcast sent"
            } catch (e: Exception) {
                _userMsg.value = "Couldn't send the broadcast"
            }
        }
    }

    fun login() {
        // A second tap while verification is still running is dropped, so only one check runs at a
        // time.
        if (_loginBusy.value) return
        _loginBusy.value = true
        viewModelScope.launch {
            // Any exception from verifyAdmin counts as a denial, so a network failure shows the
            // same no-access message.
            val ok = try {
                admin.verifyAdmin()
            } catch (e: Exception) {
                false
            }
            // The busy flag is reset before the branch so that both outcomes clear it.
            _loginBusy.value = false
            if (ok) {
                // Read before the console shows, so a safety account never sees the admin tabs.
                _role.value = admin.staffRole()
                _loginError.value = null
                _loggedIn.value = true
                // Streams start only after verification succeeds, so a non-admin never subscribes
                // to admin data.
                startStreams()
            } else {
                _loginError.value = "This account does not have admin access"
            }
        }
    }

    fun logout() { _loggedIn.value = false; viewModelScope.coroutineContext.cancelChildren() }

    /** Ephemeral admin-action feedback — cleared after it's been shown. */
    fun clearUserMsg() { _userMsg.value = null }

    /** Enable or disable a user's SOS; on failure hint that the admin claim
        may be missing. */
    fun setSosEnabled(uid: String, enabled: Boolean) {
        viewModelScope.launch {
            try {
                admin.setUserSosEnabled(uid, enabled)
            } catch (e: Exception) {
                _userMsg.value = "Couldn't update — is admin claim set?"
            }
        }
    }

    /** Delete a user and report the result. */
    fun deleteUser(uid: String, name: String) {
        viewModelScope.launch {
            try {
                admin.deleteUser(uid)
                _userMsg.value = "Deleted $name"
            } catch (e: Exception) {
                _userMsg.value = "Couldn't delete $name"
            }
        }
    }

    private fun startStreams() {
        // Each flow is collected in viewModelScope and is cancelled at logout or when the ViewModel is cleared.
        admin.statsFlow().onEach { _stats.value = it }.launchIn(viewModelScope)
        ServiceLocator.sosRepo.allActiveAlertsFlow().onEach { _liveAlerts.value = it }.launchIn(viewModelScope)
        admin.opsEventsFlow().onEach { _opsEvents.value = it }.launchIn(viewModelScope)
        refreshHistory() // initial pull so History isn't empty on entry
        admin.usersFlow().onEach { _users.value = it }.launchIn(viewModelScope)
        configRepo.configFlow().onEach { _config.value = it }.launchIn(viewModelScope)
    }

    fun saveConfig(cfg: AppConfig) {
        viewModelScope.launch {
            try {
                configRepo.saveConfig(cfg)
                // This is set only if saveConfig returns without throwing; on failure it stays as
                // it was and a message reports the failure.
                _saved.value = true
            } catch (e: Exception) {
                _userMsg.value = "Couldn't save the config"
            }
        }
    }

    /** Resolve every currently active alert and report how many were cleared. */
    fun clearAllAlerts() {
        viewModelScope.launch {
            // The count shown in the message is whatever resolveAllActive returns.
            val n = ServiceLocator.sosRepo.resolveAllActive()
            _clearMsg.value = "Cleared $n active alert(s) — clean slate."
        }
    }

    fun clearClearMsg() { _clearMsg.value = null }

    /**
     * The UI resets this one-shot flag after it shows the save confirmation.
     */
    fun clearSaved() { _saved.value = false }
    fun clearError() { _loginError.value = null }
}
