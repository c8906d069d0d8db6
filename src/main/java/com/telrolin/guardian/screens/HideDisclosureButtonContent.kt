package com.telrolin.guardian.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class HideDisclosureButtonContent(private val showDisclosure: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dismisses the disclosure without enabling Voice Guard; remember keeps one click lambda
        // across recompositions.
        TextButton(onClick = remember {
            {
                showDisclosure.value = false
            }
        }, content = ComposableSingletons12SafetyToolsScreenKt.lambda20)
    }
}
