package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.data.LocalRecording

internal class DismissDeleteAction(
    private val toDeleteState: MutableState<LocalRecording?>,
) : () -> Unit {

    override fun invoke() {
        // Only the pending request is cleared. The file and playback are left untouched.
        setToDelete(toDeleteState, null)
    }
}
