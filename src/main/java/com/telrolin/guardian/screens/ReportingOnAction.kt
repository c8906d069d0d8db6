package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the shared flag to true; Compose recomposes whatever reads it. Calling it again has no
 * further effect.
 */
private class ReportingOnAction(
    private val reporting: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        reporting.value = true
    }
}
