package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class AmbulanceSetter(private val ambulance: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the text verbatim; unlike the ring fields, letters and symbols are kept.
        ambulance.value = it
    }
}
