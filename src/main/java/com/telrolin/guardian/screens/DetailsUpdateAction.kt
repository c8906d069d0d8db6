package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class DetailsUpdateAction(
    private val details: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the text exactly as given, with no trimming or length limit. An empty string clears
     * it.
     */
    override fun invoke(it: String) {
        details.value = it
    }
}
