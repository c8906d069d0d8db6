package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

private class MaxLocAgeSetter(private val maxLocAge: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        // Pasted text keeps its digits in order: "9 0s" becomes "90".
        maxLocAge.value = it.filter { c -> c.isDigit() }
    }
}
