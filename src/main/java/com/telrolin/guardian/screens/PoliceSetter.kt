package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Stores the text unchanged, with no trimming or validation; readers of the state recompose.
 */
private class PoliceSetter(private val police: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        police.value = it
    }
}
