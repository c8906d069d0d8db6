/*
 * Drives the sign-in flow by holding a single AuthState in a state flow that the UI observes. Each
 * action launches a coroutine in viewModelScope, marks the state as loading, and calls the auth
 * repository followed by the user repository. It then replaces the state with a stage of
 * LOGGED_OUT, NEEDS_VERIFY or READY. Construction runs bootstrap, so the state resolves from any
 * existing session, and the verified status from the auth side is copied into the stored profile
 * before READY. Exceptions pass through friendly and become short messages held in the state.
 */
package com.telrolin.guardian.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.consent.ConsentStore
import com.telrolin.guardian.data.AuthRepository
import com.telrolin.guardian.data.UserRepository
import com.telrolin.guardian.model.User
import com.telrolin.guardian.util.IdGen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    private val auth: AuthRepository = ServiceLocator.authRepo
    private val users: UserRepository = ServiceLocator.userRepo

    /**
     * _state is the only writable holder, and state exposes it read-only. Observers see
     * AuthState() defaults until bootstrap or another action replaces them.
     */
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state

    /**
     * Runs once per ViewModel instance, so a recreated screen that reuses the instance does not
     * re-resolve the session.
     */
    init { bootstrap() }

    /** Resolve the current session to the right screen. */
    fun bootstrap() {
        viewModelScope.launch {
            val uid = auth.uid
            // A null uid means there is no signed-in session, so no repository calls are made.
            if (uid == null) {
                _state.value = AuthState(stage = AuthStage.LOGGED_OUT)
                return@launch
            }
            try {
                val profile = users.getProfile(uid)
                val verified = auth.refreshEmailVerified()
                when {
                    // A missing profile leads to LOGGED_OUT even when the account is verified.
                    profile == null -> _state.value = AuthState(stage = AuthStage.LOGGED_OUT)
                    !verified -> _state.value = AuthState(AuthStage.NEEDS_VERIFY, profile, false)
                    else -> {
                        // The stored flag is written only when it lags behind. The emitted profile
                        // is copied with true either way, so the UI does not wait for a re-read.
                        if (!profile.emailVerified) users.setEmailVerified(uid, true)
                        _state.value = AuthState(AuthStage.READY, profile.copy(emailVerified = true), true)
                    }
                }
            } catch (e: Exception) {
                // This path stores the raw exception message, not the friendly one.
                _state.value = AuthState(stage = AuthStage.LOGGED_OUT, error = e.message)
            }
        }
    }

    // ---- Registration ----
    fun register(name: String, email: String, password: String) {
        viewModelScope.launch {
            // copy keeps the current stage and user while it sets loading and clears an older
            // error.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // The email is trimmed for both the account and the profile, while the password is
                // passed unchanged.
                val fbUser = auth.register(email.trim(), password)
                val profile = User(
                    uid = fbUser.uid,
                    guardianId = IdGen.guardianId(),
                    name = name.trim(),
                    email = email.trim(),
                    emailVerified = false,
                    privacyConsentAccepted = true,
                    privacyAcceptedAt = ConsentStore.acceptedAtCached(),
                    createdAt = System.currentTimeMillis()
                )
                users.createProfile(profile)

                // Notify the Guardian team of the new registration (best-effort).
                try {
                    // Failures in this nested try stay here, so the outer catch is not reached and
                    // the state still moves to NEEDS_VERIFY. The timestamp uses the device locale
                    // at the moment of sending.
                    ServiceLocator.sosRepo.queueMail(
                        to = "sales@company.example",
                        subject = "[Guardian] New user registered: ${profile.name}",
                        text = "A new user registered in Nordwyn Guardian.\n\n" +
                            "Name: ${profile.name}\nEmail: ${profile.email}\n" +
                            "Guardian ID: ${profile.guardianId}\nUID: ${profile.uid}\n" +
                            "Registered at: ${SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date())}"
                    )
                } catch (_: Exception) { /* must never block registration */ }

                auth.sendEmailVerification()
                // Leaves loading at its default and marks the session as not yet authenticated
                // until verification.
                _state.value = AuthState(AuthStage.NEEDS_VERIFY, profile, false, message = "Verification email sent to ${email.trim()}")
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendly(e))
            }
        }
    }

    // ---- Login ----
    fun login(email: String, password: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val fbUser = auth.login(email.trim(), password)
                // A login that succeeds without a profile becomes an exception. Its message
                // matches no pattern in friendly, so it is shown as is.
                val profile = users.getProfile(fbUser.uid)
                    ?: throw IllegalStateException("Profile not found")
                val verified = auth.refreshEmailVerified()
                // An unverified account stops at NEEDS_VERIFY without touching the stored flag.
                if (!verified) {
                    _state.value = AuthState(AuthStage.NEEDS_VERIFY, profile, false)
                    return@launch
                }
                if (!profile.emailVerified) users.setEmailVerified(fbUser.uid, true)
                _state.value = AuthState(AuthStage.READY, profile.copy(emailVerified = true), true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendly(e))
            }
        }
    }

    /** Sign in with a Google account. Creates the profile on first run. */
    fun loginWithGoogle(idToken: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val fbUser = auth.loginWithGoogle(idToken)
                // Declared as var so that either branch can replace it before the final state is
                // set.
                var profile = users.getProfile(fbUser.uid)
                // A new profile is marked verified without calling refreshEmailVerified. Missing
                // name and email fall back to "Guardian" and an empty string.
                if (profile == null) {
                    // First Google sign-in — create the Guardian profile.
                    profile = User(
                        uid = fbUser.uid,
                        guardianId = IdGen.guardianId(),
                        name = fbUser.displayName ?: "Guardian",
                        email = fbUser.email ?: "",
                        emailVerified = true, // Google accounts are pre-verified
                        privacyConsentAccepted = true,
                        createdAt = System.currentTimeMillis()
                    )
                    users.createProfile(profile)
                } else if (!profile.emailVerified) {
                    users.setEmailVerified(fbUser.uid, true)
                    profile = profile.copy(emailVerified = true)
                }
                // This path never reaches NEEDS_VERIFY.
                _state.value = AuthState(AuthStage.READY, profile, true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendly(e))
            }
        }
    }

    /** Surface an error message. */
    fun setError(msg: String) {
        // Runs synchronously and leaves the stage unchanged.
        _state.value = _state.value.copy(error = msg, loading = false)
    }

    // ---- Email verification ----
    fun resendEmail() {
        viewModelScope.launch {
            try {
                auth.sendEmailVerification()
                // Only the message changes, and the stage stays where it was.
                _state.value = _state.value.copy(message = "Verification email re-sent")
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = friendly(e))
            }
        }
    }

    fun checkEmailVerified() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val ok = auth.refreshEmailVerified()
                val uid = auth.uid
                // Both conditions are required, so a null uid after the refresh counts as not
                // verified.
                if (ok && uid != null) {
                    users.setEmailVerified(uid, true)
                    // Re-reads the profile after the write and falls back to the in-memory user.
                    // If both are null, READY is emitted with a null user.
                    val profile = users.getProfile(uid) ?: _state.value.user
                    _state.value = AuthState(AuthStage.READY, profile?.copy(emailVerified = true), true)
                } else {
                    // Clears loading but keeps the stage, so the screen stays on verification.
                    _state.value = _state.value.copy(loading = false, message = "Not verified yet — check your inbox & spam")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = friendly(e))
            }
        }
    }

    fun logout() {
        // uid is captured before launch, while the session still exists, because auth.logout would
        // clear it.
        val uid = auth.uid
        viewModelScope.launch {
            // Best-effort: clear this device's FCM token. Must never block sign-out.
            try { if (uid != null) ServiceLocator.userRepo.setFcmToken(uid, "") } catch (_: Exception) {}
            auth.logout()
            // A fresh AuthState drops the user, the message and the error together.
            _state.value = AuthState(stage = AuthStage.LOGGED_OUT)
        }
    }

    /**
     * The UI calls this after showing a message, so the message is not shown again on the next
     * collection.
     */
    fun clearMessages() { _state.value = _state.value.copy(error = null, message = null) }

    /**
     * Matches case-insensitive substrings and the first match wins. For example, a message
     * containing both "auth credential" and "network" gives "Wrong email or password". A null
     * message becomes "Something went wrong", which matches no branch and is returned unchanged,
     * as is any other unmatched text.
     */
    private fun friendly(e: Exception): String {
        val msg = e.message ?: "Something went wrong"
        return when {
            msg.contains("password is invalid", true) ||
            msg.contains("credential is incorrect", true) ||
            msg.contains("auth credential", true) -> "Wrong email or password"
            msg.contains("no user record", true) -> "No account with that email"
            msg.contains("email address is already", true) -> "That email is already registered"
            msg.contains("badly formatted", true) -> "Enter a valid email"
            msg.contains("at least 6", true) -> "Password must be at least 6 characters"
            msg.contains("network", true) -> "Network error — check your connection"
            else -> msg
        }
    }
}
