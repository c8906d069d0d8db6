package com.telrolin.guardian.viewmodel

import android.app.Application

import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.safety.LiveSosFlag
import com.telrolin.guardian.safety.VoiceGuard

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Adopts an existing cloud alert as our own live SOS. The alert's coordinates come from the
 * preloaded snapshot if there is one, else from a short live fetch.
 */
class AdoptAlertAction(
    private val preloaded: SosAlert?,
    private val viewModel: HomeViewModel,
    private val id: String,
) {
    suspend fun run() {
        val known = preloaded
            ?: try {
                // On a 4000 ms timeout or a fetch error, known is null and the UI keeps its
                // current coordinates.
                withTimeoutOrNull(4000) {
                    // Wait for the first non-null alert, bounded by 4s.
                    viewModel.sos.alertFlow(id).first { it != null }
                }
            } catch (_: Exception) {
                null
            }
        // Checked after the fetch, since a local SOS may have started during the wait.
        if (viewModel._ui.value.active) return // a local SOS already owns the UI
        // Each side effect is guarded on its own, so one failing still lets the UI go live.
        try { LiveSosFlag.set(viewModel.getApplication<Application>(), id) } catch (_: Exception) {}
        try { VoiceGuard.pauseIfRunning(viewModel.getApplication<Application>()) } catch (_: Exception) {}
        viewModel._ui.value = viewModel._ui.value.copy(
            active = true, alertId = id, activePublic = true,
            lat = known?.lat ?: viewModel._ui.value.lat, lng = known?.lng ?: viewModel._ui.value.lng, // alert location if known
            ringback = true, flash = "Your SOS is live",
        )
        viewModel.startTimer()
        viewModel.watchResponders(id)
    }
}
