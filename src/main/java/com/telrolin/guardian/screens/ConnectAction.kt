package com.telrolin.guardian.screens

import androidx.compose.ui.geometry.Offset

private class ConnectAction(
    private val onConnect: () -> Unit
) : (Offset) -> Unit {
    /**
     * The tap position is ignored. Each tap calls the connect callback once.
     */
    override fun invoke(offset: Offset) = onConnect()
}
