package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Keeps countdown as raw text; non-digit input is not stripped, unlike the ring fields.
 */
private class CountdownSetter(private val countdown: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        countdown.value = it
    }
}
