/*
 * Builds the app's navigation graph and keeps the visible destination in step with the sign-in
 * stage held by the auth view model. The host opens on splash. An effect keyed on the stage then
 * swaps in home, verify or login and clears everything beneath it. Home and profile push feature
 * screens through callbacks, and those screens mostly return with popBackStack. Two routes carry
 * an alert id as a path argument, and SOS requests go out through SosBus before control returns to
 * the home entry.
 */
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

import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.screens.AdminAlertMonitorScreen
import com.telrolin.guardian.screens.AdminMonitorScreen
import com.telrolin.guardian.screens.AlertDetailScreen
import com.telrolin.guardian.screens.AlertsScreen
import com.telrolin.guardian.screens.ContactsScreen
import com.telrolin.guardian.screens.DashboardScreen
import com.telrolin.guardian.screens.HomeScreen
import com.telrolin.guardian.screens.HotspotsScreen
import com.telrolin.guardian.screens.LoginScreen
import com.telrolin.guardian.screens.PrivacyScreen
import com.telrolin.guardian.screens.ProfileScreen
import com.telrolin.guardian.screens.RecordingsScreen
import com.telrolin.guardian.screens.RegisterScreen
import com.telrolin.guardian.screens.ResponderVerificationScreen
import com.telrolin.guardian.screens.SafetyToolsScreen
import com.telrolin.guardian.screens.SavedLocationsScreen
import com.telrolin.guardian.screens.SettingsScreen
import com.telrolin.guardian.screens.SplashScreen
import com.telrolin.guardian.screens.VerifyScreen
import com.telrolin.guardian.viewmodel.AuthStage
import com.telrolin.guardian.viewmodel.AuthViewModel

/**
 * The same AuthViewModel instance is handed to login, register, verify, home and profile, so
 * actions on those screens change the state that drives the stage effect below.
 */
@Composable
fun GuardianNavHost(nav: NavHostController, authVm: AuthViewModel) {
    // The by delegate reads the collected StateFlow value on each access, so every destination
    // lambda that mentions authState picks up the newest user data when the state changes.
    val authState by authVm.state.collectAsState()

    // Leave the splash screen for the destination that matches the auth stage.
    LaunchedEffect(authState.stage) {
        // Any other stage leaves the current destination alone, so on launch splash stays visible
        // until one of these three stages arrives. Because the effect is keyed on the stage, a
        // state update that keeps the same stage does not navigate again.
        when (authState.stage) {
            // Clearing the whole graph leaves only the new stage's screen, so Back leaves the app
            // rather than showing an earlier stage, and launchSingleTop
            // stops a repeated stage from stacking a second copy of the destination.
            AuthStage.READY -> nav.navigate("home") { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
            AuthStage.NEEDS_VERIFY -> nav.navigate("verify") { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
            AuthStage.LOGGED_OUT -> nav.navigate("login") { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
            else -> Unit
        }
    }

    // No callback in the graph navigates to splash, so it is shown only as the starting entry
    // before the stage effect replaces it.
    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") { SplashScreen() }
        composable("login") {
            // Register is pushed above login, so its onBack pop lands back on login.
            LoginScreen(authVm = authVm, onGoRegister = { nav.navigate("register") })
        }
        composable("register") {
            RegisterScreen(authVm = authVm, onBack = { nav.popBackStack() })
        }
        // Logout here only informs the view model, and leaving verify depends on the stage effect
        // above seeing a new stage.
        composable("verify") { VerifyScreen(authVm, onLogout = { authVm.logout() }) }
        /**
         * Reads authState inside the lambda so the screen recomposes when auth state changes;
         * launchSingleTop reuses LOGIN when it is already on top.
         */
        composable("home") {
            // Re-read the profile each time home is shown, so screens opened from here see what
            // they stored (guardian mode, responder status).
            LaunchedEffect(Unit) { authVm.bootstrap() }
            // onLogout calls logout first and then navigates to login itself. launchSingleTop
            // keeps a second login from stacking if login is already on top.
            HomeScreen(
                state = authState,
                onLogout = { authVm.logout(); nav.navigate(Routes.LOGIN) { launchSingleTop = true } },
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
        composable("safety") {
            // The SOS request is sent to SosBus before the back stack changes.
            SafetyToolsScreen(
                onBack = { nav.popBackStack() },
                onTriggerSos = {
                    SosBus.requestSos("safety_timer")
                    // Back to the home entry underneath, which raises the SOS; no second home.
                    nav.popBackStack("home", inclusive = false)
                    nav.navigate("home") { launchSingleTop = true }
                },
                onOpenRecordings = { nav.navigate("recordings") }
            )
        }
        // Recordings is pushed from both home and safety, and its pop returns to whichever screen
        // opened it.
        composable("recordings") {
            RecordingsScreen(
                onBack = { nav.popBackStack() }
            )
        }
        composable("hotspots") {
            HotspotsScreen(onBack = { nav.popBackStack() })
        }
        composable("dashboard") {
            // Dashboard builds its detail route through Routes.alertDetail, while alerts formats
            // the path itself, and both have to fit the alert_detail/{alertId} pattern declared
            // below.
            DashboardScreen(
                onBack = { nav.popBackStack() },
                onOpenAlert = { alertId ->
                    nav.navigate(Routes.alertDetail(alertId))
                }
            )
        }
        composable("privacy") {
            PrivacyScreen(
                onBack = { nav.popBackStack() },
            )
        }
        composable("saved_locations") { SavedLocationsScreen(onBack = { nav.popBackStack() }) }
        composable("settings") { SettingsScreen(onBack = { nav.popBackStack() }) }
        composable("alerts") {
            // The tapped id is put straight into the route path, and me is the user from the
            // latest auth state.
            AlertsScreen(
                me = authState.user,
                onBack = { nav.popBackStack() },
                onOpen = { id -> nav.navigate("alert_detail/$id") }
            )
        }
        // The id is declared as a string argument and read back from the entry's arguments. When
        // it is missing, the fallback value is passed on instead of null.
        composable(
            route = "alert_detail/{alertId}",
            arguments = listOf(navArgument("alertId") { type = NavType.StringType })
        ) { backStack ->
            val alertId = backStack.arguments?.getString("alertId") ?: ""
            // onBack pops only this entry, while onHome removes every entry above home.
            AlertDetailScreen(
                alertId = alertId,
                state = authState,
                onBack = { nav.popBackStack() },
                // A backup request returns to the home entry, which raises the backup SOS.
                onHome = { nav.popBackStack("home", inclusive = false) }
            )
        }
        // Success and cancel pop the same way. Whichever of home or profile lies underneath then
        // re-enters composition, and its bootstrap effect runs again, reloading the responder
        // status.
        composable("verify_responder") {
            ResponderVerificationScreen(
                me = authState.user,
                onBack = { nav.popBackStack() },
                onVerified = { nav.popBackStack() }
            )
        }
        composable("profile") {
            // Re-read the profile here too, so verification reopened from the profile shows its step.
            LaunchedEffect(Unit) { authVm.bootstrap() }
            // Unlike home, logout here does not navigate, so the move to login relies on the stage
            // effect.
            ProfileScreen(
                me = authState.user,
                onBack = { nav.popBackStack() },
                onLogout = { authVm.logout() },
                onOpenAdmin = { nav.navigate("admin") },
                onOpenContacts = { nav.navigate("contacts") },
                onOpenSettings = { nav.navigate("settings") },
                onOpenDashboard = { nav.navigate("dashboard") },
                onOpenHotspots = { nav.navigate("hotspots") },
                onOpenPrivacy = { nav.navigate("privacy") },
                onOpenSavedLocations = { nav.navigate("saved_locations") },
                onOpenVerify = { nav.navigate("verify_responder") }
            )
        }
        // Admin is opened from both home and profile, and each feed tap pushes admin_monitor with
        // that alert id.
        composable("admin") {
            AdminMonitorScreen(
                onBack = { nav.popBackStack() },
                onOpenFeed = { id -> nav.navigate("admin_monitor/$id") }
            )
        }
        // The alert id is read the same way as in alert_detail, and AdminAlertMonitorScreen
        // receives only the id and a back action, with no auth state.
        composable(
            route = "admin_monitor/{alertId}",
            arguments = listOf(navArgument("alertId") { type = NavType.StringType })
        ) { backStack ->
            val alertId = backStack.arguments?.getString("alertId") ?: ""
            AdminAlertMonitorScreen(alertId = alertId, onBack = { nav.popBackStack() })
        }
        // Contacts can push settings, and the settings pop then returns to contacts rather than to
        // home.
        composable("contacts") { ContactsScreen(onBack = { nav.popBackStack() }, onOpenSettings = { nav.navigate("settings") }) }
    }
}
