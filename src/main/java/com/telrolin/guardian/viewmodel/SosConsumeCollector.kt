package com.telrolin.guardian.viewmodel

import com.telrolin.guardian.safety.SosBus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts an SOS as soon as [SosBus] reports a pending trigger. Idempotent (guarded by ui.active).
 */
class SosConsumeCollector(private val viewModel: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted value is unused; consume() runs even when an SOS is already active.
        if (SosBus.consume() && !viewModel._ui.value.active) viewModel.triggerSos()
    }
}
