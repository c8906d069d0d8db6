package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.screens.PrivacyScreen

/**
 * The only action pops the back stack, returning to the screen that opened privacy.
 */
internal fun guardianNavHost_2_9(nav: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        PrivacyScreen(
            onBack = { nav.popBackStack() },
        )
    }
