package com.telrolin.guardian.screens

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telrolin.guardian.data.SettingsRepository
import com.telrolin.guardian.safety.VoiceGuard

// Accepting the disclosure starts Voice Guard.
private class VoiceGuardButtonContent(private val repository: SettingsRepository, private val context: Context, private val showDisclosure: MutableState<Boolean>, private val enabled: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Closes the dialog, turns the toggle on and saves the setting before starting, so these
        // hold even if VoiceGuard.start throws.
        TextButton(onClick = {
            showDisclosure.value = false
            enabled.value = true
            repository.setVoiceGuardEnabled(true)
            VoiceGuard.start(context)
        }, content = ComposableSingletons12SafetyToolsScreenKt.lambda19)
    }
}
