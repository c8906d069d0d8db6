package com.telrolin.guardian.safety

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.audio.MicClip
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The fake call as shown: waiting to ring, ringing, or answered; repeatMinutes 0 = no repeat. */
data class FakeCallState(
    val scheduled: Boolean = false,
    val ringing: Boolean = false,
    val inCall: Boolean = false,
    val caller: String = "",
    val repeatMinutes: Int = 0,
)

/**
 * A fake incoming call to get out of an uncomfortable situation. It rings after a delay with the
 * phone's ringtone; an answered call records the microphone into filesDir/recordings until hang-up.
 */
class FakeCallManager(private val ctx: Context, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(FakeCallState())
    val state: StateFlow<FakeCallState> = _state

    private var job: Job? = null
    private var ringtone: Ringtone? = null
    private var clip: MicClip? = null

    // When the owner's scope ends (the screen is closed), the ringtone and any recording end too.
    init { scope.coroutineContext[Job]?.invokeOnCompletion { stopRinging(); clip?.finish(); clip = null } }

    fun schedule(seconds: Int, caller: String) {
        job?.cancel()
        val who = caller.ifBlank { ServiceLocator.settings(ctx).fakeCallerName }
        _state.value = _state.value.copy(scheduled = true, ringing = false, inCall = false, caller = who)
        job = scope.launch {
            delay(seconds * 1000L)
            _state.value = _state.value.copy(scheduled = false, ringing = true)
            ringtone = try {
                RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    ?.apply { if (Build.VERSION.SDK_INT >= 28) isLooping = true; play() }
            } catch (_: Exception) { null }
        }
    }

    fun answer() {
        stopRinging()
        clip = try {
            val dir = File(ctx.filesDir, "recordings").apply { mkdirs() }
            MicClip(ctx, File(dir, "fakecall_${System.currentTimeMillis()}.m4a"))
        } catch (_: Exception) { null }
        _state.value = _state.value.copy(ringing = false, inCall = true)
    }

    fun hangUp() {
        clip?.finish(); clip = null
        ended()
    }

    fun decline() {
        stopRinging()
        ended()
    }

    /** With a repeat set, the next call rings that many minutes after this one ends. */
    fun setRepeat(minutes: Int) { _state.value = _state.value.copy(repeatMinutes = minutes) }

    fun cancelAll() {
        job?.cancel(); job = null
        stopRinging()
        clip?.finish(); clip = null
        _state.value = FakeCallState()
    }

    private fun ended() {
        val s = _state.value
        _state.value = FakeCallState(repeatMinutes = s.repeatMinutes)
        if (s.repeatMinutes > 0) schedule(s.repeatMinutes * 60, s.caller)
    }

    private fun stopRinging() {
        try { ringtone?.stop() } catch (_: Exception) { }
        ringtone = null
    }
}
