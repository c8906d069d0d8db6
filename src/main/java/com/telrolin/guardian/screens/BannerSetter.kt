package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState

/**
 * Passes the banner text through unchanged; any check belongs to the state's readers.
 */
private class BannerSetter(private val banner: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        banner.value = it
    }
}
