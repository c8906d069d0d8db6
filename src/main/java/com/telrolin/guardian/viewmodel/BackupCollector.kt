package com.telrolin.guardian.viewmodel

import com.telrolin.guardian.safety.SosBus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes a pending backup request from [SosBus] and, unless an SOS is already active,
 * starts the responder backup for that alert.
 */
class BackupCollector(private val viewModel: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // consumeBackup() runs before the active check, so a request taken during an active SOS is
        // dropped, not deferred.
        val id = SosBus.consumeBackup() ?: return
        if (!viewModel._ui.value.active) viewModel.triggerResponderBackup(id)
    }
}
