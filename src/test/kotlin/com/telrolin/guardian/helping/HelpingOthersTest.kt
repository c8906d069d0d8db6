/*
 * Covers the responder side: the nearby alerts list, alert detail actions, push handling in
 * GuardianMessagingService, ProximityMonitor, ResponderLocationService and LocationUpdater. setUp
 * signs in a user, grants location and fixes the device at lat/lng. The alert helper seeds active
 * alerts shifted only in latitude, so each distance follows from dLat alone. Screens run via
 * setContent, services via Robolectric's setupService or buildService, and the monitor and updater
 * run in a TestScope so virtual time decides when their periodic work runs. Results are read from
 * Firestore and from the shadow NotificationManager.
 */
package com.telrolin.guardian.helping

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.alerts.ProximityMonitor
import com.telrolin.guardian.fcm.GuardianMessagingService
import com.telrolin.guardian.location.LocationUpdater
import com.telrolin.guardian.location.ResponderLocationService
import com.telrolin.guardian.model.User
import com.telrolin.guardian.screens.AlertDetailScreen
import com.telrolin.guardian.screens.AlertsScreen
import com.telrolin.guardian.screens.HomeScreen
import com.telrolin.guardian.viewmodel.AuthStage
import com.telrolin.guardian.viewmodel.AuthState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J15-J19: nearby alerts, alert detail, push messages, proximity monitor, location updater. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HelpingOthersTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = FirebaseFirestore.getInstance()
    /**
     * A getter, so the shadow is looked up again on each access rather than stored.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var me: User

    // My position; 0.0045° of latitude is about 500 m, 0.018° about 2 km.
    private val lat = 12.9716
    private val lng = 77.5946

    @Before fun setUp() {
        TestSupport.reset()
        // The profile starts without a position, so every write of one shows.
        val uid = TestSupport.signedInUser(name = "Meera", email = "meera@example.com", lat = 0.0, lng = 0.0)
        // Built with the signed-in uid, so screens and pushes compare against the same account.
        me = User(uid = uid, name = "Meera", email = "meera@example.com")
        TestSupport.grant()
        TestSupport.setLocation(lat, lng)
    }

    /**
     * Shifts only latitude. At the scale given above, 0.0045 is 500 m and 0.018 is 2.0 km,
     * matching the distance rows asserted below.
     */
    private fun alert(id: String, victim: String, name: String, dLat: Double, type: String = "victim") =
        db.collection("sos_alerts").document(id).set(mapOf(
            "alertId" to id, "victimUid" to victim, "victimName" to name, "status" to "active", "alertType" to type,
            "lat" to lat + dLat, "lng" to lng, "startedAt" to System.currentTimeMillis(), "updatedAt" to System.currentTimeMillis()))

    /**
     * Splits at the last slash, so nested collection paths such as sos_alerts/a1/private/evidence
     * also resolve.
     */
    private fun doc(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Each call sets up a new service instance and passes it a message whose data map holds the
     * given pairs.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(GuardianMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("guardian@fcm").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test fun nearbyAlertsListOthersInTheirSectionsAndOpenOne() {
        alert("a1", "v1", "Asha Rao", 0.0045)
        alert("a2", "v2", "Ravi Kumar", 0.018, type = "responder_backup")
        // Seeds the user's own alert, which the list must leave out.
        alert("mine", me.uid, "Meera", 0.001)
        var opened: String? = null
        rule.setContent { AlertsScreen(me = me, onOpen = { opened = it }, onBack = {}) }
        waitFor("Asha Rao")
        rule.onNodeWithText("Alerts needing help · 1").assertExists()
        rule.onNodeWithText("Responders needing backup · 1").assertExists()
        // Both rows show 0 audio clip(s) because the seeded alerts carry no segments.
        rule.onNodeWithText("500 m away · 0 audio clip(s)").assertExists()
        rule.onNodeWithText("2.0 km away · 0 audio clip(s)").assertExists()
        rule.onNodeWithText("Meera").assertDoesNotExist()
        rule.onNodeWithText("Asha Rao").performClick()
        assertEquals("a1", opened)
    }

    @Test fun alertDetailAcceptConfirmReassurePlayWithdraw() {
        alert("a1", "v1", "Asha Rao", 0.0045)
        val clips = listOf("https://files.example/seg_0.m4a", "https://files.example/seg_1.m4a")
        // Evidence clips live in a private subcollection document, not on the alert itself.
        db.collection("sos_alerts/a1/private").document("evidence").set(mapOf("segments" to clips))
        // Registers each URL with ShadowMediaPlayer as a 5 s clip, so playback can start.
        clips.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(5_000, 0)) }
        rule.setContent { AlertDetailScreen("a1", AuthState(stage = AuthStage.READY, user = me), onBack = {}) }

        waitFor("Accept — I'll help")
        click("Accept — I'll help")
        waitFor("Confirm safe at scene")
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(me.uid), doc("sos_alerts/a1").get("responderUids") as List<String>)
        // Accepting starts ResponderLocationService, and nextStartedService takes the earliest
        // recorded start.
        val started = shadowOf(app).nextStartedService
        assertEquals(ResponderLocationService::class.java.name, started.component?.className)

        // 500 m from the victim: the backend refuses, the screen says why.
        click("Confirm safe at scene")
        waitFor("You're not close enough to the victim to confirm safe")

        // Finds the message field as a text input whose text includes Message.
        rule.onNode(hasSetTextAction() and hasText("Message", substring = true)).performScrollTo().performTextInput("Two minutes away")
        click("Send message")
        // Each responder entry is a map, and a sent message appears under its message key.
        rule.waitUntil(5_000) {
            (doc("sos_alerts/a1").get("responders") as List<*>).any { (it as Map<*, *>)["message"] == "Two minutes away" }
        }

        waitFor("Evidence · 2 audio clip(s)")
        click("Play all")
        waitFor("Playing clip 1 of 2")

        click("Withdraw from this alert")
        waitFor("You withdrew from this alert")
        @Suppress("UNCHECKED_CAST")
        assertTrue((doc("sos_alerts/a1").get("responderUids") as List<String>).isEmpty())
    }

    @Test fun pushMessagesPostOpenDismissAndStoreToken() {
        push("type" to "sos_nearby", "alertId" to "a1", "victimUid" to "v1", "victimName" to "Asha Rao", "distance" to "450 m",
            "moving" to "true", "speedKmh" to "12")
        // Notifications use the alert id's hashCode as their id, which lets the later resolve for
        // a1 find this one.
        val n = nm.getNotification("a1".hashCode())
        // The text is built from the distance, moving and speedKmh values.
        assertEquals("450 m away · moving 12km/h · tap to see the alert and help.", n.extras.getCharSequence("android.text").toString())
        assertEquals("a1", shadowOf(n.contentIntent).savedIntent.getStringExtra("open_alert_id"))

        push("type" to "sos_resolved", "alertId" to "a1")
        // sos_resolved removes the nearby notification and posts a separate Emergency cleared one.
        assertNull(nm.getNotification("a1".hashCode()))
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence("android.title")?.toString() == "Emergency cleared" })

        Robolectric.setupService(GuardianMessagingService::class.java).onNewToken("token-123")
        // The new token is written to the signed-in user's profile.
        assertEquals("token-123", doc("users/${me.uid}").getString("fcmToken"))
    }

    @Test fun pushSkipsOwnAlertAndOneFarFromThisDevice() {
        // Skipped because victimUid equals the signed-in uid.
        push("type" to "sos_nearby", "alertId" to "own", "victimUid" to me.uid)
        // Geofence 3 km around a point ~50 km away: beyond 1.5 x 3 + 2 km of my fresh fix.
        push("type" to "sos_nearby", "alertId" to "far", "victimUid" to "v1", "radiusKm" to "3",
            "centerLat" to "${lat + 0.45}", "centerLng" to "$lng")
        // Neither push posts anything. 0.45° of latitude is about 50 km, well past the 1.5 x 3 + 2
        // = 6.5 km limit.
        assertTrue(nm.allNotifications.isEmpty())
        // The stored location is healed with the real fix.
        assertEquals(lat, doc("users/${me.uid}").get("lat") as Double, 1e-9)
    }

    @Test fun proximityMonitorNotifiesAnAlertInRangeOnce() {
        alert("near", "v1", "Asha Rao", 0.0045)
        alert("far", "v2", "Ravi Kumar", 0.045)   // ~5 km: beyond the 1 km alert radius
        // TestScope gives virtual time: runCurrent runs the first check, and advanceTimeBy steps
        // past the next one.
        val scope = TestScope()
        val monitor = ProximityMonitor(app, scope)
        monitor.start()
        scope.runCurrent()
        assertNotNull(nm.getNotification("near".hashCode()))
        assertNull(nm.getNotification("far".hashCode()))
        assertEquals(1, nm.allNotifications.size)
        // Clearing the posted notifications lets the next cycle show whether near would be posted
        // again.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Moving 15 001 ms forward passes the next 15 s cycle, and no new notification means near
        // is notified only once.
        scope.advanceTimeBy(15_001); scope.runCurrent()
        assertTrue(nm.allNotifications.isEmpty())
        monitor.stop()
    }

    @Test fun proximityMonitorStaysQuietWithGuardianModeOff() {
        // Turning guardianMode off on the profile must keep the monitor from posting.
        db.collection("users").document(me.uid).update("guardianMode", false)
        alert("near", "v1", "Asha Rao", 0.0045)
        val scope = TestScope()
        ProximityMonitor(app, scope).apply { start(); scope.runCurrent(); stop() }
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun responderLocationServiceStopsWhenTheAlertIsResolved() {
        alert("a1", "v1", "Asha Rao", 0.0045)
        // Runs the full create and startCommand lifecycle with alert_id a1.
        val service = Robolectric.buildService(ResponderLocationService::class.java, Intent().putExtra("alert_id", "a1"))
            .create().startCommand(0, 1).get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        runBlocking { ServiceLocator.sosRepo.resolve("a1") }
        // Resolving through the repository must make the service stop itself. The test polls
        // because this happens asynchronously.
        rule.waitUntil(5_000) { shadowOf(service).isStoppedBySelf }
        service.onDestroy() // as the system does after stopSelf
    }

    @Test fun requestBackupRaisesAResponderBackupSosThatASecondResponderSees() {
        alert("a1", "v1", "Asha Rao", 0.0045)
        // This state picks which screen the content shows, playing the part of navigation.
        val screen = mutableStateOf("detail")
        var ravi: User? = null
        rule.setContent {
            // As the nav host joins them: the backup request leads home.
            when (screen.value) {
                "detail" -> AlertDetailScreen("a1", AuthState(AuthStage.READY, me), onBack = {}, onHome = { screen.value = "home" })
                "home" -> HomeScreen(AuthState(AuthStage.READY, me), {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
                else -> AlertsScreen(me = ravi, onOpen = {}, onBack = {})
            }
        }
        waitFor("Accept — I'll help"); click("Accept — I'll help")
        waitFor("Request backup"); click("Request backup")
        // SOS ACTIVE shows that onHome led to the home screen after the backup request.
        waitFor("SOS ACTIVE")
        val backup = db.collection("sos_alerts").whereEqualTo("alertType", "responder_backup").get().result.documents.single()
        // The backup is a new alert raised by the responder, typed responder_backup and linked to
        // the original through relatedAlertId.
        assertEquals(me.uid to "a1", backup.getString("victimUid") to backup.getString("relatedAlertId"))

        // Signs in a second user, whose alerts list must show the backup in the responders
        // section.
        ravi = User(uid = TestSupport.signedInUser(name = "Ravi", email = "ravi@example.com"), name = "Ravi")
        // Applied at once: after the other classes, a plain write from the test thread was never seen by the composition.
        Snapshot.withMutableSnapshot { screen.value = "alerts" }
        waitFor("Responders needing backup · 1")
    }

    @Test fun locationUpdaterWritesAMoveButNotAJitter() {
        val scope = TestScope()
        val updater = LocationUpdater(app, scope)
        // The uid is set before start, so the first write lands on this profile.
        updater.setUid(me.uid); updater.start()
        scope.runCurrent()
        // The first run overwrites the 0,0 profile position with the device fix.
        assertEquals(lat, doc("users/${me.uid}").get("lat") as Double, 1e-9)

        TestSupport.setLocation(lat + 0.00005, lng)   // ~5 m
        scope.advanceTimeBy(15_001); scope.runCurrent()
        // A 5 m move leaves the stored latitude unchanged.
        assertEquals(lat, doc("users/${me.uid}").get("lat") as Double, 1e-9)

        TestSupport.setLocation(lat + 0.002, lng)     // ~220 m
        scope.advanceTimeBy(15_001); scope.runCurrent()
        // A 220 m move is written through to the profile.
        assertEquals(lat + 0.002, doc("users/${me.uid}").get("lat") as Double, 1e-9)
        updater.stop()
    }
}
