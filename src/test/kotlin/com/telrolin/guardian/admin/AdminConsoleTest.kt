/*
 * Exercises the admin console and the per-alert live feed through Compose setContent. Firestore
 * documents are seeded before each screen opens and read back after each action. Access depends on
 * custom claims on the signed-in account, which the console checks when Verify access is clicked.
 * The opened field records the alert id passed to onOpenFeed. Asynchronous writes are awaited with
 * waitUntil polls on the stored documents rather than one-shot asserts.
 */
package com.telrolin.guardian.admin

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.safety.ReportedPlaceAdvisor
import com.telrolin.guardian.screens.AdminAlertMonitorScreen
import com.telrolin.guardian.screens.AdminMonitorScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J34 admin console and J35 live feed, on the Auth / Firestore stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdminConsoleTest {
    @get:Rule val rule = createComposeRule()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Holds the last alert id handed to onOpenFeed, and stays null until a live row is tapped.
     */
    private var opened: String? = null

    @Before fun clean() = TestSupport.reset()

    /**
     * Creates the staff account with the same email on every call, so each test calls it at most
     * once. Claims are set only when some are given, so the default is a plain account.
     */
    private fun signIn(claims: Map<String, Any> = emptyMap()): String {
        val uid = auth.createUserWithEmailAndPassword("staff@example.com", "secret1").result.user!!.uid
        if (claims.isNotEmpty()) auth.setCustomClaims(uid, claims)   // server side
        return uid
    }

    /**
     * Seeds an alert with both timestamps set to now. Its status decides whether Live lists it:
     * the tests expect active and pending_safe to count and resolved to stay hidden.
     */
    private fun alert(id: String, victimUid: String, name: String, status: String) =
        db.collection("sos_alerts").document(id).set(mapOf(
            "alertId" to id, "victimUid" to victimUid, "victimName" to name, "status" to status,
            "startedAt" to System.currentTimeMillis(), "updatedAt" to System.currentTimeMillis()))

    /**
     * Takes a collection/document path. Destructuring (c, d) uses only the first two segments, so
     * a deeper path would resolve to its first two parts.
     */
    private fun doc(path: String) = path.split('/').let { (c, d) -> db.collection(c).document(d).get().result }

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // The delete icon has no description: the one clickable without text, toggle or "Back".
    private val deleteButton = hasClickAction() and !isToggleable() and !hasText("", substring = true) and !hasContentDescription("Back")

    /**
     * Tabs are selectable nodes. Each tab is scrolled into view first in case it lies outside the
     * visible strip.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and isSelectable()).performScrollTo().performClick()

    private fun openConsole() {
        // Claims are checked when Verify access is clicked, so every console test clicks it right
        // after setContent.
        rule.setContent { AdminMonitorScreen(onBack = {}, onOpenFeed = { opened = it }) }
        rule.onNodeWithText("Verify access").performClick()
    }

    @Test fun accessNeedsAdminOrSafetyClaimFromAFreshToken() {
        val uid = signIn()
        openConsole()
        waitFor("This account does not have admin access")
        // The Live tab label carries a count in parentheses, so its prefix shows whether the
        // console opened.
        rule.onNodeWithText("Live (", substring = true).assertDoesNotExist()
        // The claim set after sign-in is seen because login refreshes the ID token.
        auth.setCustomClaims(uid, mapOf("safety" to true))
        // A second click must pick up the new claim without signing in again.
        rule.onNodeWithText("Verify access").performClick()
        waitFor("Live (")
        rule.onNodeWithText("This account does not have admin access").assertDoesNotExist()
        // The safety role gets Live and Ops only.
        rule.onNode(hasText("Ops") and isSelectable()).assertExists()
        // Each admin-only tab must be absent for the safety role, and so must the bulk clear
        // action.
        for (t in listOf("Users", "Config", "History", "Reports", "Places", "Broadcast")) rule.onNode(hasText(t) and isSelectable()).assertDoesNotExist()
        rule.onNodeWithText("Clear all active alerts").assertDoesNotExist()
    }

    @Test fun consoleOpensLiveAlertAndManagesUsers() {
        signIn(mapOf("admin" to true))
        // Seeds a target user with SOS enabled. The toggle on the Users tab turns it off below.
        db.collection("users").document("v1").set(mapOf("uid" to "v1", "name" to "Asha Rao", "email" to "asha@example.com", "sosEnabled" to true))
        alert("a1", "v1", "Asha Rao", "active")
        alert("a0", "x", "Old Case", "resolved")
        openConsole()
        // Live (1) confirms the resolved alert is not counted.
        waitFor("Live (1)")
        rule.onNodeWithText("Old Case").assertDoesNotExist()
        rule.onNodeWithText("Asha Rao").performClick()
        assertEquals("a1", opened)

        tab("Users")
        // Only one toggleable node is expected on the Users tab, so onNode does not find several.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { doc("users/v1").getBoolean("sosEnabled") == false }

        // Cancel keeps the user; Delete after confirmation removes them and resolves their alerts.
        rule.onNode(deleteButton).performClick()
        rule.onNodeWithText("Delete user?").assertIsDisplayed()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        assertTrue(doc("users/v1").exists())
        rule.onNode(deleteButton).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { !doc("users/v1").exists() }
        // Deleting the user also resolves the alert they raised.
        assertEquals("resolved", doc("sos_alerts/a1").getString("status"))
        waitFor("Deleted Asha Rao")
    }

    @Test fun configIsSavedToGlobalKeepingOtherFields() {
        signIn(mapOf("admin" to true))
        openConsole()
        waitFor("Config")
        tab("Config")
        rule.onNodeWithText("Police number").performTextReplacement("999")
        // The mixed input 5x tests how the numeric field is parsed on save.
        rule.onNodeWithText("Min responders").performScrollTo().performTextReplacement("5x")
        rule.onNodeWithText("Save config").performScrollTo().performClick()
        // The save finishes asynchronously, so the test waits for config/global to exist before
        // reading it.
        rule.waitUntil(5_000) { doc("config/global").exists() }
        val cfg = doc("config/global")
        assertEquals("999", cfg.getString("policeNumber"))
        assertEquals(5L, cfg.get("minResponders"))        // digits only
        assertEquals("1091", cfg.getString("womenHelpline"))  // fields without an editor stay
        waitFor("Config saved")
    }

    @Test fun clearAllResolvesActiveAlertsAndOpsEventIsMarkedHandled() {
        val uid = signIn(mapOf("admin" to true))
        alert("a1", "v1", "Asha", "active")
        // pending_safe counts as active as well, so Live shows 2 and Clear all resolves both
        // alerts.
        alert("a2", "v2", "Bina", "pending_safe")
        // Seeds an unhandled ops event, which the Ops tab lists with a Mark handled action.
        db.collection("ops_events").document("e1").set(mapOf(
            "type" to "responder_accepted", "alertId" to "a1", "victimName" to "Asha",
            "responderName" to "Ravi", "at" to 1_000L, "handled" to false))
        openConsole()
        waitFor("Live (2)")
        rule.onNodeWithText("Clear all active alerts").performClick()
        // The cleared count of 2 covers both statuses.
        waitFor("Cleared 2 active alert(s)")
        assertEquals("resolved", doc("sos_alerts/a1").getString("status"))
        assertEquals("resolved", doc("sos_alerts/a2").getString("status"))
        waitFor("Live (0)")

        tab("Ops")
        rule.onNodeWithText("Mark handled").performClick()
        rule.waitUntil(5_000) { doc("ops_events/e1").getBoolean("handled") == true }
        // handledBy records the uid of the admin who clicked.
        assertEquals(uid, doc("ops_events/e1").getString("handledBy"))
        waitFor("Handled")
    }

    @Test fun approvedPlaceWarnsAnotherUserNearItAndDeleteRemovesIt() {
        signIn(mapOf("admin" to true))
        db.collection("reported_places").document("p1").set(mapOf("name" to "Dark underpass", "reason" to "Harassment",
            "lat" to 12.9716, "lng" to 77.5946, "radiusKm" to 0.8, "reporterUid" to "r1", "status" to "pending"))
        // Grants location and puts this device at the reported spot, inside its 0.8 km radius.
        TestSupport.grant(); TestSupport.setLocation(12.9716, 77.5946)
        // Uses the main dispatcher so the advisor runs on the main looper that idleFor advances.
        // The scope is cancelled before the delete, so no later check posts anything.
        val scope = CoroutineScope(Dispatchers.Main)
        ReportedPlaceAdvisor(TestSupport.ctx, scope).start()   // someone else standing there
        openConsole()
        waitFor("Places")
        tab("Places")
        waitFor("pending · Harassment")
        rule.onNodeWithText("Approve").performClick()
        rule.waitUntil(5_000) { doc("reported_places/p1").getString("status") == "approved" }
        // Advances the main looper clock by 61 s, long enough here for the advisor to react to the
        // approval, then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); rule.waitForIdle()
        val nm = shadowOf(TestSupport.ctx.getSystemService(NotificationManager::class.java))
        // Expects exactly one notification, and its text must name the place.
        assertTrue(nm.allNotifications.single().extras.getCharSequence("android.text").toString().contains("Dark underpass"))
        scope.cancel()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { !doc("reported_places/p1").exists() }
        waitFor("No reported places.")
    }

    @Test fun broadcastLandsInAdminBroadcastsAndABlankOneDoesNot() {
        signIn(mapOf("admin" to true))
        openConsole()
        waitFor("Broadcast")
        tab("Broadcast")
        rule.onNodeWithText("Broadcast title").performTextReplacement("Road closed")
        rule.onNodeWithText("Send broadcast").performClick()
        // A title alone is rejected, and nothing is written.
        waitFor("Enter a title and a message")
        assertTrue(db.collection("admin_broadcasts").get().result.documents.isEmpty())
        rule.onNodeWithText("Broadcast message").performTextReplacement("Use the east gate")
        rule.onNodeWithText("Send broadcast").performClick()
        rule.waitUntil(5_000) { !db.collection("admin_broadcasts").get().result.documents.isEmpty() }
        // single() also proves that the rejected attempt left no document behind.
        val b = db.collection("admin_broadcasts").get().result.documents.single()
        assertEquals("Road closed", b.getString("title")); assertEquals("Use the east gate", b.getString("body"))
    }

    @Test fun liveFeedShowsAlertAndFollowsStatus() {
        // segmentsCount of 2 and a 7-item segments list differ, so the displayed value shows which
        // one the feed uses.
        db.collection("sos_alerts").document("a1").set(mapOf(
            "victimUid" to "v1", "victimName" to "Asha Rao", "status" to "active",
            "lat" to 12.97, "lng" to 77.59, "battery" to 12,
            "startedAt" to System.currentTimeMillis(), "updatedAt" to System.currentTimeMillis(),
            "segmentsCount" to 2L, "segments" to List(7) { "s$it" }))
        // Opens the feed directly on a1, with no console and no sign-in.
        rule.setContent { AdminAlertMonitorScreen(alertId = "a1", onBack = {}) }
        waitFor("● ACTIVE")
        waitFor("Asha Rao")
        rule.onNodeWithText("12%").assertExists()
        rule.onNodeWithText("7").assertExists()   // larger of the counter and the clip list
        // Updates the stored document, and the open screen must follow without being reopened.
        db.collection("sos_alerts").document("a1").update(mapOf("status" to "resolved", "falseAlarm" to true))
        waitFor("RESOLVED · false alarm")
        rule.onNodeWithText("● ACTIVE", substring = true).assertDoesNotExist()
    }
}
