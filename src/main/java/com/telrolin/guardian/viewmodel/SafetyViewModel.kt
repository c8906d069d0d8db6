package com.telrolin.guardian.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.safety.FakeCallManager
import com.telrolin.guardian.safety.FakeCallState
import com.telrolin.guardian.safety.SafetyTimer
import com.telrolin.guardian.safety.TimerState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Safety features:
 * 1. Safe-Arrival Timer (+ auto-SOS on expiry)
 * 2. Fake Inbound Call
 * 3. "I'm Safe" check-in
 */
class SafetyViewModel(app: Application) : AndroidViewModel(app) {

    private val timer = SafetyTimer(viewModelScope)
    private val fakeCall = FakeCallManager(app, viewModelScope)

    /** Wire this to actually trigger SOS on expiry. */
    var onTimerExpireSos: (() -> Unit)? = null
        set(v) {
            // Each assignment replaces the expiry handler; even with null, expiry still disarms
            // the backstop but triggers no SOS.
            field = v
            timer.onExpire = {
                // Disarm the persisted backstop before triggering SOS.
                com.telrolin.guardian.safety.TimerGuard.disarm(getApplication())
                v?.invoke()
            }
        }

    // Beep audibly during the final countdown before auto-SOS.
    private var tone: android.media.ToneGenerator? = null
    private inner class CountdownBeeper : (Int) -> Unit {
        override fun invoke(left: Int) {
            try {
                // Created once on first beep and reused; 100 is the top of the ToneGenerator
                // volume range.
                if (tone == null) tone = android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_ALARM, 100)
                // Longer beeps in the last 3 seconds.
                val dur = if (left <= 3) 450 else 200
                // Any audio failure is swallowed so a beep problem never interrupts the countdown.
                tone?.startTone(android.media.ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, dur)
            } catch (_: Exception) {}
        }
    }

    init { timer.onFinalCountdown = CountdownBeeper() }

    val timerState: StateFlow<TimerState> = timer.state
    val fakeCallState: StateFlow<FakeCallState> = fakeCall.state

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // --- Timer ---
    fun startTimer(minutes: Int) {
        // The in-memory countdown starts first, then the same duration is persisted as a
        // wall-clock backstop.
        timer.start(minutes)
        // Arm the persisted wall-clock backstop for the deadline.
        com.telrolin.guardian.safety.TimerGuard.arm(getApplication(), minutes)
        // Auto-start the witness recording while the timer runs.
        com.telrolin.guardian.safety.WitnessService.start(getApplication(), auto = true)
    }
    fun markSafe() {
        timer.markSafe()
        com.telrolin.guardian.safety.TimerGuard.disarm(getApplication())
        // Stop the timer-armed witness recording, but leave any user-enabled one.
        if (com.telrolin.guardian.safety.WitnessService.autoArmed)
            com.telrolin.guardian.safety.WitnessService.stop(getApplication())
        _message.value = "Marked safe — timer cancelled"
    }

    /** Trigger SOS right away from the timer. */
    fun danger() {
        // Backstop disarmed before SOS, matching the expiry path.
        com.telrolin.guardian.safety.TimerGuard.disarm(getApplication())
        timer.danger()
        _message.value = "SOS activated"
    }

    /** Cancel the timer, its backstop and any timer-armed witness recording. */
    fun cancelTimer() {
        timer.cancel()
        com.telrolin.guardian.safety.TimerGuard.disarm(getApplication())
        if (com.telrolin.guardian.safety.WitnessService.autoArmed)
            com.telrolin.guardian.safety.WitnessService.stop(getApplication())
    }

    /** Pick the safe-arrival watch back up from the persisted deadline.
     *  No-ops if already running or expired. */
    fun resumePersistedTimer() {
        // Guards against starting a second countdown over a live one.
        if (timer.state.value.running) return
        val deadline = com.telrolin.guardian.safety.TimerGuard.deadline(getApplication())
        // A deadline at or before now is not resumed.
        if (deadline <= System.currentTimeMillis()) return
        timer.resumeUntil(deadline)
    }

    override fun onCleared() {
        // Releases the shared tone generator; errors on release are ignored.
        try { tone?.release() } catch (_: Exception) {}
        tone = null
        super.onCleared()
    }

    /** Manual control of the witness recording. */
    fun setWitness(on: Boolean) {
        if (on) com.telrolin.guardian.safety.WitnessService.start(
            getApplication())
        else com.telrolin.guardian.safety.WitnessService.stop(getApplication())
    }

    // --- Fake call ---
    fun scheduleFakeCall(seconds: Int, caller: String) = fakeCall.schedule(seconds, caller)
    fun setFakeCallRepeat(minutes: Int) = fakeCall.setRepeat(minutes)
    fun answerFakeCall() = fakeCall.answer()
    fun hangUpFakeCall() {
        fakeCall.hangUp()
        _message.value = "Call ended — audio saved privately on this phone (My Recordings)"
    }
    fun declineFakeCall() = fakeCall.decline()
    fun cancelFakeCall() = fakeCall.cancelAll()

    // --- Check-in ---
    fun sendCheckIn() {
        viewModelScope.launch {
            val auth = ServiceLocator.authRepo
            // Without a signed-in user nothing is sent and no message is shown.
            val uid = auth.uid ?: return@launch
            // A failed profile fetch still sends the check-in, with an empty name.
            val profile = try { ServiceLocator.userRepo.getProfile(uid) } catch (_: Exception) { null }
            val name = profile?.name.orEmpty()
            val result = com.telrolin.guardian.safety.CheckIn.imSafe(getApplication(), uid, name)
            // Result codes: positive is the number of contacts reached, 0 means none saved, -2
            // means SMS failed, any other value is a generic failure.
            _message.value = when {
                result > 0 -> "✅ Check-in sent to $result contact(s)"
                result == 0 -> "Add emergency contacts first (Profile → Emergency Contacts)"
                result == -2 -> "SMS could not be sent — allow SMS permission in phone Settings → Apps → Guardian"
                else -> "Couldn't send — try again"
            }
        }
    }
    fun clearMessage() { _message.value = null }
}
