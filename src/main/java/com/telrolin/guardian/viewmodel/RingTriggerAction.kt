package com.telrolin.guardian.viewmodel

/** The ring fired the SOS: start it now unless one is already active. */
class RingTriggerAction(private val viewModel: HomeViewModel) {
    fun run() {
        // Return early so a repeat trigger neither re-flashes nor restarts the SOS.
        if (viewModel._ui.value.active) return
        viewModel._ui.value = viewModel._ui.value.copy(flash = "Ring triggered SOS")
        viewModel.triggerSos()
    }
}
