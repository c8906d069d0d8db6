package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Writes the toggle value directly; setting the same value again changes nothing visible.
 */
private class WitnessOnSetter(private val witnessOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        witnessOn.value = it
    }
}
