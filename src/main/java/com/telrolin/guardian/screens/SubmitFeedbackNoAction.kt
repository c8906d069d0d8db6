package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.viewmodel.HomeViewModel

internal class SubmitFeedbackNoAction(
    private val vm: HomeViewModel,
    private val details: MutableState<String>,
) : () -> Unit {
    /**
     * details is read at tap time, so the latest typed text is sent.
     */
    override fun invoke() { vm.submitIncidentFeedback(false, details.value) }
}
