package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

internal class ReportBlockPinFailedAction(
    private val vm: HomeViewModel,
) : (String) -> Unit {
    /**
     * Forwards uid as given to reportBlockPinFailed; empty strings are not filtered.
     */
    override fun invoke(uid: String) { vm.reportBlockPinFailed(uid) }
}
