package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class StaleMinSetter(private val staleMin: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Signs and decimal points are dropped: "-2.5" becomes "25", so check magnitudes
        // afterward.
        staleMin.value = it.filter { c -> c.isDigit() }
    }
}
