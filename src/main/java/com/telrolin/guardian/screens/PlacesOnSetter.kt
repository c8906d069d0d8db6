package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class PlacesOnSetter(private val placesOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Stores the places toggle directly, with no check against other settings.
        placesOn.value = it
    }
}
