package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.telrolin.guardian.ServiceLocator

// Files the safety report, marks it as sent on success and closes the form
// either way.
private class SafetyReportSubmitter(private val me: FirebaseUser, private val situation: MutableState<String>, private val whenText: MutableState<String>, private val whereText: MutableState<String>, private val details: MutableState<String>, private val reportSent: MutableState<Boolean>, private val showReport: MutableState<Boolean>) {
    suspend fun submit() {
        try {
            // All fields but situation are trimmed, and a blank location is sent as "(not
            // specified)".
            ServiceLocator.sosRepo.fileSafetyReport(
                uid = me.uid,
                reporterEmail = me.email ?: "",
                situation = situation.value,
                whenHappened = whenText.value.trim(),
                where = whereText.value.trim().ifBlank { "(not specified)" },
                details = details.value.trim(),
            )
        } catch (e: Exception) {
            // On failure the form closes but reportSent stays false, so the card still offers the
            // report button.
            showReport.value = false
            return
        }
        try {
            reportSent.value = true
        } catch (e: Exception) {
        }
        showReport.value = false
    }
}
