package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.screens.RecordingsScreen

/**
 * Back only pops the stack, returning to whichever screen opened recordings.
 */
internal fun guardianNavHost_2_6(nav: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        RecordingsScreen(
            onBack = { nav.popBackStack() }
        )
    }
