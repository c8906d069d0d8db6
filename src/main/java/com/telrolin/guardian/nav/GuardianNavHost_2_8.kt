package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.screens.DashboardScreen

/**
 * Each alert id builds its own route through Routes.alertDetail; back pops rather than opening a
 * fixed destination.
 */
internal fun guardianNavHost_2_8(nav: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        DashboardScreen(
            onBack = { nav.popBackStack() },
            onOpenAlert = { alertId ->
                nav.navigate(Routes.alertDetail(alertId))
            }
        )
    }
