package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Stores the hotspots toggle as given; it has no link to the other toggles.
 */
private class HotspotsOnSetter(private val hotspotsOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        hotspotsOn.value = it
    }
}
