package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class RingWindowSetter(private val ringWindow: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keeps only digits: "1a5" becomes "15"; all-letter input leaves an empty string.
        ringWindow.value = it.filter { c -> c.isDigit() }
    }
}
