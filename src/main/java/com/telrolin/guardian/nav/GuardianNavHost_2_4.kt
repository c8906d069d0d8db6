package com.telrolin.guardian.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telrolin.guardian.screens.HomeScreen
import com.telrolin.guardian.viewmodel.AuthState

/**
 * Reads authDelegate.value inside the lambda so the screen recomposes when auth state changes;
 * launchSingleTop reuses LOGIN when it is already on top.
 */
internal fun guardianNavHost_2_4(
    authDelegate: State<AuthState>,
    nav: NavHostController,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        HomeScreen(
            user = authDelegate.value.user,
            onLogout = { nav.navigate(Routes.LOGIN) { launchSingleTop = true } },
            onOpenDashboard = { nav.navigate(Routes.DASHBOARD) },
            onOpenSafety = { nav.navigate("safety") },
        )
    }
