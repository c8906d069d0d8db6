package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

// Closes the report form.
private class HideReportAction(private val showReport: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only hides the form; the report fields and reportSent are left unchanged.
        showReport.value = false
    }
}
