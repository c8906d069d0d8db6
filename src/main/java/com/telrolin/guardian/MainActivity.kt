/*
 * Hosts the app's single activity: it shows over the lock screen, blocks screen capture, builds
 * four background monitors bound to the activity's lifecycleScope, and renders a Compose tree
 * gated by consent, then onboarding, then sign-in. An alert id from a launch or new intent is
 * parked in pendingAlertId and silences the alarm, and a Compose effect opens that alert only once
 * auth is READY and the user is past the splash and auth screens. Sign-in state starts and stops
 * the monitors, while onResume and onPause separately restart and stop location updates using the
 * cached signedInUid.
 */
package com.telrolin.guardian

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.app.KeyguardManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telrolin.guardian.alerts.AlertNotifier
import com.telrolin.guardian.alerts.ProximityMonitor
import com.telrolin.guardian.fcm.PushRegistration
import com.telrolin.guardian.location.LocationUpdater
import com.telrolin.guardian.nav.GuardianNavHost
import com.telrolin.guardian.nav.Routes
import com.telrolin.guardian.safety.HotspotMonitor
import com.telrolin.guardian.safety.ReportedPlaceAdvisor
import com.telrolin.guardian.ui.theme.GuardianTheme
import com.telrolin.guardian.viewmodel.AuthStage
import com.telrolin.guardian.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, so lifecycle callbacks reach them through safe calls; their coroutines
     * run in lifecycleScope and end with the activity.
     */
    private var proximity: ProximityMonitor? = null
    private var locationUpdater: LocationUpdater? = null
    private var hotspots: HotspotMonitor? = null
    private var placeAdvisor: ReportedPlaceAdvisor? = null
    @Volatile private var signedInUid: String? = null

    /** Alert id from an opened notification intent, shown once the app is ready. */
    val pendingAlertId = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Show over keyguard and wake the screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // On API 27 and up these calls replace the deprecated flags; unlike the older branch,
            // this one does not keep the screen on.
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Any failure getting the keyguard service or requesting dismissal is ignored so onCreate
        // continues; below API 27 no dismissal is requested.
        try {
            val km = getSystemService(android.content.Context.KEYGUARD_SERVICE) as KeyguardManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) km.requestDismissKeyguard(this, null)
        } catch (_: Exception) {}
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        AlertNotifier.ensureChannel(this)
        proximity = ProximityMonitor(applicationContext, lifecycleScope)
        locationUpdater = LocationUpdater(applicationContext, lifecycleScope)
        hotspots = HotspotMonitor(applicationContext, lifecycleScope)
        placeAdvisor = ReportedPlaceAdvisor(applicationContext, lifecycleScope)
        // The assertion holds because hotspots was assigned on the line above; the same instance
        // is handed to HotspotHolder.
        com.telrolin.guardian.safety.HotspotHolder.setMonitor(hotspots!!)
        // On a cold launch from a notification, the id waits here for the navigation effect, and
        // the alarm stops before any UI is drawn.
        intent?.getStringExtra("open_alert_id")?.let {
            pendingAlertId.value = it; AlertNotifier.stopAlarm()
        }

        setContent {
            GuardianTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val authVm: AuthViewModel = viewModel()
                    val auth by authVm.state.collectAsState()
                    val nav = rememberNavController()

                    // Start or stop the background monitors with the sign-in state.
                    val openAlert by pendingAlertId.collectAsState()
                    // Keyed on both stage and uid, so switching accounts reruns this block with
                    // the new uid; setUid and myUid are applied before the matching start call,
                    // and push registration is skipped when uid is null.
                    LaunchedEffect(auth.stage, auth.user?.uid) {
                        if (auth.stage == AuthStage.READY) {
                            val uid = auth.user?.uid
                            proximity?.start()
                            signedInUid = uid
                            locationUpdater?.setUid(uid); locationUpdater?.start()
                            hotspots?.start()
                            placeAdvisor?.myUid = uid; placeAdvisor?.start()
                            if (uid != null) PushRegistration.register(applicationContext, uid)
                        } else {
                            // Every stage other than READY clears the cached uid, so onResume
                            // stops restarting location updates.
                            signedInUid = null
                            proximity?.stop(); locationUpdater?.stop(); hotspots?.stop()
                            placeAdvisor?.stop()
                        }
                    }

                    // Open the alert detail once signed in and not on the auth screens.
                    val backStackEntry by nav.currentBackStackEntryAsState()
                    val currentRoute = backStackEntry?.destination?.route
                    LaunchedEffect(openAlert, auth.stage, currentRoute) {
                        val id = openAlert
                        // A null route means no destination yet and counts as unsafe; for example,
                        // while the route is "login" the id stays pending until an app screen is
                        // reached.
                        val onSafeScreen = currentRoute != null && currentRoute !in listOf("splash","login","register","verify")
                        if (id != null && auth.stage == AuthStage.READY && onSafeScreen) {
                            // A navigation failure is swallowed, but the id is still cleared, so
                            // it is not retried.
                            try { nav.navigate(Routes.alertDetail(id)) } catch (_: Exception) {}
                            pendingAlertId.value = null
                        }
                    }

                    // App gates in order: legal consent -> onboarding -> auth/app.
                    val settings = remember { com.telrolin.guardian.ServiceLocator.settings(applicationContext) }
                    // Both flags are read from storage once per composition and then flipped
                    // locally, which makes the when block recompose to the next gate.
                    var termsAccepted by remember { mutableStateOf(com.telrolin.guardian.consent.ConsentStore.isAccepted(this@MainActivity)) }
                    var showOnboarding by remember { mutableStateOf(!settings.onboardingDone) }
                    when {
                        !termsAccepted -> com.telrolin.guardian.screens.TermsGateScreen(
                            onAccept = { com.telrolin.guardian.consent.ConsentStore.accept(this@MainActivity); termsAccepted = true },
                            onExit = { finish() }
                        )
                        showOnboarding -> com.telrolin.guardian.screens.OnboardingScreen(
                            onDone = { settings.onboardingDone = true; showOnboarding = false }
                        )
                        else -> GuardianNavHost(nav, authVm)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When the running activity gets a new intent, updating the flow re-triggers the
        // navigation effect keyed on openAlert.
        intent.getStringExtra("open_alert_id")?.let {
            pendingAlertId.value = it
            AlertNotifier.stopAlarm()
        }
    }

    override fun onResume() {
        super.onResume()
        // Fire an overdue safety timer now that the app is back in the foreground.
        try { com.telrolin.guardian.safety.TimerGuard.fireIfOverdue(this) } catch (_: Exception) {}
        // Restores the location updates stopped in onPause, reapplying the cached uid first.
        if (signedInUid != null) locationUpdater?.let { it.setUid(signedInUid); it.start() }
        // Resume the voice keyword guard if the user opted in.
        try {
            val s = com.telrolin.guardian.ServiceLocator.settings(applicationContext)
            // The voice guard resumes only when the user opted in and consent is recorded; any
            // exception is ignored so resuming continues.
            if (s.voiceGuardEnabled && com.telrolin.guardian.consent.ConsentStore.isAccepted(this))
                com.telrolin.guardian.safety.VoiceGuard.start(applicationContext)
        } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        // Only location updates pause with the activity; the other monitors keep running until
        // sign-out or onDestroy.
        locationUpdater?.stop()
    }

    override fun onDestroy() {
        // All four monitors are stopped before super.onDestroy.
        proximity?.stop(); locationUpdater?.stop(); hotspots?.stop(); placeAdvisor?.stop(); super.onDestroy()
    }
}
