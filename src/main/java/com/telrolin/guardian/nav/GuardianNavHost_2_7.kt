package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.screens.HotspotsScreen

/**
 * Back pops the stack rather than navigating to a fixed route.
 */
internal fun guardianNavHost_2_7(nav: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        HotspotsScreen(onBack = { nav.popBackStack() })
    }
