package com.telrolin.guardian.safety

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The safety countdown: ticks each second, calls onFinalCountdown during the final
 * 10 seconds, and calls onExpire when the countdown reaches zero. Declaring SAFE
 * simply cancels.
 */
class SafetyTimer(private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(TimerState())
    val state: StateFlow<TimerState> = _state

    var onExpire: (() -> Unit)? = null
    var onFinalCountdown: ((Int) -> Unit)? = null

    private var job: Job? = null

    /** Start a fresh check-in lasting [minutes]. */
    fun start(minutes: Int) {
        cancel()
        // Long arithmetic avoids Int overflow. Example: 30 minutes gives 1,800,000 ms.
        runUntil(System.currentTimeMillis() + minutes * 60_000L)
    }

    /** Re-arm to fire at an absolute wall-clock instant, preserving the elapsed time. */
    fun resumeUntil(deadlineMs: Long) {
        cancel()
        // A passed deadline runs nothing and never calls onExpire.
        if (deadlineMs <= System.currentTimeMillis()) return   // deadline already passed
        runUntil(deadlineMs)
    }

    /** Countdown derived from a wall-clock deadline — each second recomputes the
     *  remaining time from System.currentTimeMillis(), so a resumed timer keeps
     *  counting down rather than resetting. Fires onExpire when the deadline passes. */
    private fun runUntil(deadlineMs: Long) {
        // Rounds up. 1,500 ms left shows as 2 s, and the result is never below 1.
        val total = ((deadlineMs - System.currentTimeMillis() + 999) / 1000).toInt().coerceAtLeast(1)
        _state.value = TimerState(true, total, total)
        job = scope.launch {
            var left = total
            delay(1000)
            while (isActive && left > 0) {
                left = ((deadlineMs - System.currentTimeMillis() + 999) / 1000).toInt()
                _state.value = _state.value.copy(remaining = left.coerceAtLeast(0))
                // A failing onFinalCountdown is swallowed so the countdown still reaches onExpire.
                if (left in 1..10) try { onFinalCountdown?.invoke(left) } catch (_: Exception) { }
                if (left <= 0) break
                delay(1000)
            }

            // A cancelled job does not fire onExpire, so markSafe and cancel stop escalation.
            if (isActive && left <= 0) {
                _state.value = TimerState()
                onExpire?.invoke()
            }
        }
    }

    /** User declared SAFE — stop with no consequence. */
    fun markSafe() = cancel()

    /** Escalate IMMEDIATELY to an emergency, without waiting for the countdown. */
    fun danger() {
        cancel()
        // Fires even when no countdown was running.
        onExpire?.invoke()
    }

    fun cancel() {
        job?.cancel()
        job = null
        _state.value = TimerState()
    }
}
