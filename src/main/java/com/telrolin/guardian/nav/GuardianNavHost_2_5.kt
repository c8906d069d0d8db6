package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.screens.SafetyToolsScreen

/**
 * The SOS request goes to SosBus before leaving; home then opens with launchSingleTop, so a home
 * entry already on top is reused.
 */
internal fun guardianNavHost_2_5(nav: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        SafetyToolsScreen(
            onBack = { nav.popBackStack() },
            onTriggerSos = {
                SosBus.requestSos("safety_timer")
                nav.navigate("home") { launchSingleTop = true }
            },
            onOpenRecordings = { nav.navigate("recordings") }
        )
    }
