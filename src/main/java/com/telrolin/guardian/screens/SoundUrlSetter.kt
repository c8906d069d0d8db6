package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Stores the URL text unvalidated, so a blank or malformed address can reach the state.
 */
private class SoundUrlSetter(private val soundUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        soundUrl.value = it
    }
}
