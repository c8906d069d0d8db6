package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

internal class SubmitFeedbackYesAction(
    private val vm: HomeViewModel,
) : () -> Unit {
    /**
     * A yes answer always sends empty details; only the no path forwards typed text.
     */
    override fun invoke() { vm.submitIncidentFeedback(true, "") }
}
