package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the ring-watch toggle as given; the ring digit fields are not touched.
 */
private class RingWatchOnSetter(private val ringWatchOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        ringWatchOn.value = it
    }
}
