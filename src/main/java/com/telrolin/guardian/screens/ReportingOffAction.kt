package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the shared flag to false; composables reading it recompose. Calling it twice changes
 * nothing more.
 */
private class ReportingOffAction(
    private val reporting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        reporting.value = false
    }
}
