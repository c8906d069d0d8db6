package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the tagline exactly as typed, so empty and whitespace-only values are kept.
 */
private class TaglineSetter(private val tagline: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        tagline.value = it
    }
}
