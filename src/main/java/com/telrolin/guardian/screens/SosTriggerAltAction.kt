package com.telrolin.guardian.screens

import androidx.compose.ui.geometry.Offset

private class SosTriggerAltAction(
    private val onTrigger: () -> Unit
) : (Offset) -> Unit {
    /**
     * The offset is discarded, so any pointer position fires the same trigger.
     */
    override fun invoke(offset: Offset) = onTrigger()
}
