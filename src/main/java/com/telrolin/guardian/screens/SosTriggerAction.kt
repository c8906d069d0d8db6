package com.telrolin.guardian.screens

import androidx.compose.ui.geometry.Offset

private class SosTriggerAction(
    private val onTrigger: () -> Unit
) : (Offset) -> Unit {
    /**
     * The tap position is ignored, so a tap anywhere in the area fires the trigger.
     */
    override fun invoke(offset: Offset) = onTrigger()
}
