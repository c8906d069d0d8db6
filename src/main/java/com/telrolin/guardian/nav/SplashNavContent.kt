package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.telrolin.guardian.screens.SplashScreen

/**
 * Parameters match the navigation-compose destination content lambda, so this can be passed
 * directly.
 */
@Composable
fun SplashNavContent(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
    SplashScreen()
}
