package com.telrolin.guardian.safety

/** The safe-arrival countdown as SafetyTimer publishes it; times in seconds. */
data class TimerState(
    val running: Boolean = false,
    val total: Int = 0,
    val remaining: Int = 0,
)
