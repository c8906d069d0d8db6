package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class RingAlarmSetter(private val ringAlarm: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // isDigit also passes non-ASCII Unicode digits, so parse results with care.
        ringAlarm.value = it.filter { c -> c.isDigit() }
    }
}
