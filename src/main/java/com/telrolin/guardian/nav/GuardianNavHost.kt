package com.telrolin.guardian.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.telrolin.guardian.screens.LoginScreen
import com.telrolin.guardian.viewmodel.AuthStage
import com.telrolin.guardian.viewmodel.AuthViewModel

@Composable
fun GuardianNavHost(nav: NavHostController, authVm: AuthViewModel) {
    // Screens get this snapshot, so they recompose whenever the view model publishes new state.
    val authState by authVm.state.collectAsState()

    // Leave the splash screen for the destination that matches the auth stage.
    LaunchedEffect(authState.stage) {
        when (authState.stage) {
            // Removing splash inclusively keeps Back from returning to it, and launchSingleTop
            // stops a repeated stage from stacking a second copy of the destination.
            AuthStage.READY -> nav.navigate("home") { popUpTo("splash") { inclusive = true }; launchSingleTop = true }
            AuthStage.NEEDS_VERIFY -> nav.navigate("verify") { popUpTo("splash") { inclusive = true }; launchSingleTop = true }
            AuthStage.LOGGED_OUT -> nav.navigate("login") { popUpTo("splash") { inclusive = true }; launchSingleTop = true }
            else -> Unit
        }
    }

    // Splash is left only through the effect above, so this graph needs a stage change to reach
    // any other screen.
    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") { SplashScreen() }
        composable("login") {
            // Register is pushed above login, so its back action returns to this screen.
            LoginScreen(authVm = authVm, onGoRegister = { nav.navigate("register") })
        }
        composable("register") {
            RegisterScreen(authVm = authVm, onBack = { nav.popBackStack() })
        }
        composable("verify") { VerifyScreen(authVm = authVm) }
        composable("home") {
            HomeScreen(
                state = authState,
                onOpenVerifyResponder = { nav.navigate("verify_responder") },
                onOpenSafety = { nav.navigate("safety") },
                onOpenRecordings = { nav.navigate("recordings") },
                onOpenHotspots = { nav.navigate("hotspots") },
                onOpenDashboard = { nav.navigate("dashboard") },
                onOpenPrivacy = { nav.navigate("privacy") },
                onOpenSavedLocations = { nav.navigate("saved_locations") },
                onOpenSettings = { nav.navigate("settings") },
                onOpenContacts = { nav.navigate("contacts") },
                onOpenAlerts = { nav.navigate("alerts") },
                onOpenProfile = { nav.navigate("profile") },
                onOpenAdminMonitor = { nav.navigate("admin") }
            )
        }
        composable("safety") { SafetySuiteScreen(onBack = { nav.popBackStack() }) }
        composable("recordings") { RecordingsScreen(onBack = { nav.popBackStack() }) }
        composable("hotspots") { HotspotHeatmapScreen(onBack = { nav.popBackStack() }) }
        composable("dashboard") { CommunityDashboardScreen(onBack = { nav.popBackStack() }) }
        composable("privacy") { PrivacyDiscreetScreen(onBack = { nav.popBackStack() }) }
        composable("saved_locations") { SavedLocationsScreen(onBack = { nav.popBackStack() }) }
        composable("settings") { SettingsScreen(onBack = { nav.popBackStack() }) }
        composable("alerts") {
            AlertsScreen(
                state = authState,
                onBack = { nav.popBackStack() },
                onOpenAlert = { id -> nav.navigate("alert_detail/$id") }
            )
        }
        composable(
            route = "alert_detail/{alertId}",
            arguments = listOf(navArgument("alertId") { type = NavType.LongType })
        ) { backStack ->
            val alertId = backStack.arguments?.getLong("alertId") ?: 0L
            AlertDetailScreen(
                alertId = alertId,
                state = authState,
                onBack = { nav.popBackStack() }
            )
        }
        composable("verify_responder") {
            VerifyResponderScreen(
                state = authState,
                onBack = { nav.popBackStack() },
                onVerified = { nav.popBackStack() }
            )
        }
        composable("profile") {
            ProfileScreen(
                state = authState,
                initialEditMode = false,
                onBack = { nav.popBackStack() },
                onSave = { name, dept, employeeId, office -> authVm.saveProfile(name, dept, employeeId, office) },
                onRequestOtp = { email -> authVm.requestEmailOtp(email) },
                onVerifyOtp = { code -> authVm.verifyEmailOtp(code) }
            )
        }
        composable("admin") {
            AdminMonitorScreen(
                onBack = { nav.popBackStack() },
                onOpenFeed = { id -> nav.navigate("admin_monitor/$id") }
            )
        }
        composable(
            route = "admin_monitor/{alertId}",
            arguments = listOf(navArgument("alertId") { type = NavType.LongType })
        ) { backStack ->
            val alertId = backStack.arguments?.getLong("alertId") ?: 0L
            AdminLiveFeedScreen(alertId = alertId, onBack = { nav.popBackStack() })
        }
        // Settings is pushed above contacts, so Back from settings returns here rather than to
        // home.
        composable("contacts") { ContactsScreen(onBack = { nav.popBackStack() }, onOpenSettings = { nav.navigate("settings") }) }
    }
}
