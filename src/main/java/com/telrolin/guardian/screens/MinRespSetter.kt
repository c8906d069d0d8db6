package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class MinRespSetter(private val minResp: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Filtering can leave an empty string, so parsing this value must tolerate empty.
        minResp.value = it.filter { c -> c.isDigit() }
    }
}
