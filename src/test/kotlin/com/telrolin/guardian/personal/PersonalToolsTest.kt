/*
 * Exercises the personal screens under Robolectric: contacts and saved places stored in Firestore,
 * the SOS PIN and quiet SOS in settings, the ring watch service, the recordings folder and the
 * dashboard counts. UI tests compose one screen with test callbacks and act on visible text or
 * content descriptions. They then check Firestore documents, shared preferences, files or
 * started-service intents. Service tests build the service with Robolectric and feed it intents
 * directly, advancing the main looper's clock to pass its timeouts.
 */
package com.telrolin.guardian.personal

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.data.SettingsRepository
import com.telrolin.guardian.safety.RingWatchService
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.screens.ContactsScreen
import com.telrolin.guardian.screens.DashboardScreen
import com.telrolin.guardian.screens.RecordingsScreen
import com.telrolin.guardian.screens.SavedLocationsScreen
import com.telrolin.guardian.screens.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** J20 contacts, J21 saved places, J22 settings, J33 ring watch, J23 recordings, J24 dashboard. */
@RunWith(RobolectricTestRunner::class)
class PersonalToolsTest {
    @get:Rule val rule = createComposeRule()
    private val db = FirebaseFirestore.getInstance()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Only a reset here; tests set users and permissions themselves, which the saved-place test
     * relies on to begin without location permission.
     */
    @Before fun clean() = TestSupport.reset()

    private fun signIn() = TestSupport.signedInUser()

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Advances the main looper's clock, running delayed tasks due within d without real waiting.
     */
    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Drains the started-service queue, so each call returns only the actions started since the
     * previous call.
     */
    private fun startedActions() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test fun contactsAddEditDeleteThroughTheContactsFlow() {
        val uid = signIn()
        val docs = { db.collection("users/$uid/contacts").get().result.documents }
        var settingsOpened = false
        rule.setContent { ContactsScreen(onBack = {}, onOpenSettings = { settingsOpened = true }) }
        // With no contacts yet, the test SMS and the footer's link to Settings still show.
        rule.onNodeWithText("Send test SMS").assertExists()
        rule.onNodeWithText("SOS PIN and Quiet SOS are in Settings").performClick()
        assertTrue(settingsOpened)
        rule.onNodeWithContentDescription("Add contact").performClick()
        // The padded name is stored trimmed, as the check below expects.
        rule.onNodeWithText("Name").performTextReplacement(" Asha ")
        rule.onNodeWithText("Phone", substring = true).performTextReplacement("+91 98765 43210")
        rule.onNodeWithText("Relation (optional)").performTextReplacement("Sister")
        rule.onNodeWithText("Save").performClick()
        waitFor("Sister")
        val added = docs().single()
        assertEquals("Asha", added.getString("name"))
        // The document stores its own id, equal to the last segment of its path.
        assertEquals(added.reference.path.substringAfterLast('/'), added.getString("id"))
        // SMS notification is on by default for a new contact.
        assertEquals(true, added.getBoolean("notifyBySms"))
        assertTrue(added.get("updatedAt") as Long > 0)

        // The editor opens on this contact; the edit replaces the same document.
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText("Name").performTextReplacement("Asha Rao")
        // onNode demands a single match, so this is the only toggle in the editor; it turns SMS
        // off for this contact.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Save").performClick()
        waitFor("Asha Rao")
        val edited = docs().single()
        // Same path, so the edit overwrote the document rather than adding one.
        assertEquals(added.reference.path, edited.reference.path)
        assertEquals(false, edited.getBoolean("notifyBySms"))

        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor("No contacts yet")
        assertTrue(docs().isEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun savedPlaceFromCurrentFixDuplicateRefusedDelete() {
        val uid = signIn()
        // Saved places are a list of maps in the savedLocations field of the user document, hence
        // the unchecked cast.
        val stored = { db.collection("users").document(uid).get().result.get("savedLocations") as List<Map<String, Any?>> }
        rule.setContent { SavedLocationsScreen(onBack = {}) }
        // Opens the add form, fills name and radius, and asks for the current location.
        fun add(name: String, radius: String) {
            rule.onNodeWithText("Save this location", useUnmergedTree = true).performClick()
            rule.onNodeWithText("Name (e.g. Home, Office)").performTextReplacement(name)
            rule.onNodeWithText("Radius in km (e.g. 1)").performTextReplacement(radius)
            rule.onNodeWithText("Use current location").performClick()
        }
        // Without the location permission there is no fix and nothing is saved.
        add("Home", "2")
        waitFor("Couldn't get a GPS fix")
        rule.onNodeWithText("No saved places yet", substring = true).assertExists()

        TestSupport.grant(Manifest.permission.ACCESS_FINE_LOCATION)
        TestSupport.setLocation(12.9716, 77.5946)
        add("Home", "2")
        waitFor("12.9716, 77.5946")
        val place = stored().single()
        assertEquals("Home", place["name"])
        // A radius of "2" km is stored as the Double 2.0 in radiusKm.
        assertEquals(2.0, place["radiusKm"])
        assertTrue((place["id"] as String).isNotBlank())

        // "home" clashes with the existing "Home" despite the different case and radius, and the
        // list still holds one place.
        add("home", "1")
        waitFor("You already have a saved place called")
        assertEquals(1, stored().size)

        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor("No saved places yet")
        assertTrue(stored().isEmpty())
    }

    @Test fun pinSetOnlyWhenConfirmedAndQuietSosStored() {
        val settings = ServiceLocator.settings(app)
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithText("Set").performClick()
        rule.onNodeWithText("4-digit PIN").performTextReplacement("1234")
        // A mismatched confirmation shows an error, keeps Save disabled and stores nothing.
        rule.onNodeWithText("Confirm PIN").performTextReplacement("1243")
        rule.onNodeWithText("PINs don't match").assertExists()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        assertFalse(settings.hasPin)
        rule.onNodeWithText("Confirm PIN").performTextReplacement("1234")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Change").assertExists()
        assertTrue(settings.checkPin("1234"))
        assertFalse(settings.checkPin("1243"))
        // Changing it needs the current PIN.
        rule.onNodeWithText("Change").performClick()
        rule.onNodeWithText("Current PIN").performTextReplacement("9999")
        rule.onNodeWithText("4-digit PIN").performTextReplacement("5678")
        rule.onNodeWithText("Confirm PIN").performTextReplacement("5678")
        rule.onNodeWithText("Save").performClick()
        // A wrong current PIN leaves the old PIN in place.
        rule.onNodeWithText("Wrong current PIN").assertExists()
        assertTrue(settings.checkPin("1234"))
        rule.onNodeWithText("Current PIN").performTextReplacement("1234")
        rule.onNodeWithText("Save").performClick()
        assertTrue(settings.checkPin("5678"))

        // Scrolls to the screen's single toggle and turns quiet SOS on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(settings.quietSos)
    }

    @Test fun legacyPlainPinStillChecksAndIsHashed() {
        // Writes a plain PIN under sos_pin in the guardian_settings preferences, bypassing the
        // repository.
        val prefs = app.getSharedPreferences("guardian_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("sos_pin", "4321").apply()
        val repo = SettingsRepository(app)
        assertFalse(repo.checkPin("1234"))
        assertTrue(repo.checkPin("4321"))
        // By the end of the checks the plain key is gone, so the PIN no longer sits in preferences
        // as typed.
        assertFalse(prefs.contains("sos_pin"))
        // Clearing removes the PIN altogether, so even the old value fails.
        repo.clearPin()
        assertFalse(repo.hasPin)
        assertFalse(repo.checkPin("4321"))
    }

    @Test fun ringDisconnectTestAsksImOkStandsDownElseAlarmThenSos() {
        rule.setContent { SettingsScreen(onBack = {}) }
        // The Test button sends the service the disconnect action; that intent is taken from the
        // queue and replayed into two built services below.
        rule.onNodeWithText("Test").performScrollTo().performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(RingWatchService.ACTION_DISCONNECTED, start.action)
        // Drops any pending SOS request so the consume() checks below see only what the service
        // raises.
        SosBus.consume()
        fun title(s: RingWatchService) =
            shadowOf(s).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

        val first = Robolectric.buildService(RingWatchService::class.java).create().get()
        first.onStartCommand(start, 0, 1)
        assertEquals("Ring disconnected — are you OK?", title(first))
        val ok = shadowOf(first).lastForegroundNotification.actions.single { it.title == "I'm OK" }
        first.onStartCommand(shadowOf(ok.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(first).isStoppedBySelf)
        // Five minutes of looper time later no SOS was raised, so answering stands the watch down.
        idle(Duration.ofMinutes(5))
        assertFalse(SosBus.consume())

        val second = Robolectric.buildService(RingWatchService::class.java).create().get()
        second.onStartCommand(start, 0, 1)
        // 181 s after the disconnect with no answer, the alarm shows but no SOS has been requested
        // yet.
        idle(Duration.ofSeconds(181))
        assertEquals("No response — alarm active", title(second))
        assertFalse(SosBus.consume())
        idle(Duration.ofSeconds(10))
        // Within 10 s more the SOS is requested; replayCache holds the latest request reason.
        assertTrue(SosBus.consume())
        assertEquals("ring_disconnected", SosBus.requests.replayCache.last())
        assertTrue(shadowOf(second).isStoppedBySelf)
    }

    @Test fun ringDisconnectIgnoredAfterFlapOrManualDisconnect() {
        // The five calls below start three reconnect actions and no disconnect action.
        RingWatchService.onRingConnected(app)
        RingWatchService.onRingDisconnected(app)            // within the 8 s flap window
        RingWatchService.onRingConnected(app)
        RingWatchService.disconnectManually(app)
        RingWatchService.onRingDisconnected(app)            // expected, on purpose
        assertEquals(List(3) { RingWatchService.ACTION_RECONNECTED }, startedActions())
        RingWatchService.testSimulateDisconnect(app)
        RingWatchService.onRingDisconnected(app)            // the same loss reported twice
        // The same loss reported twice yields a single disconnect action.
        assertEquals(listOf(RingWatchService.ACTION_DISCONNECTED), startedActions())
        // Back through the reconnect path after a manual disconnect that was never reported.
        RingWatchService.disconnectManually(app)
        RingWatchService.onRingReconnected(app)
        RingWatchService.testSimulateDisconnect(app)
        assertEquals(RingWatchService.ACTION_DISCONNECTED, startedActions().last())
    }

    @Test fun recordingListedAndDeletedOnlyAfterConfirmation() {
        val dir = File(app.filesDir, "recordings").apply { mkdirs() }
        // 3000 bytes is shown as "2 KB", consistent with 3000 / 1024 rounded down.
        val rec = File(dir, "witness_1.m4a").apply { writeBytes(ByteArray(3000)) }
        // A zero-byte file is left out of the list.
        File(dir, "empty.m4a").createNewFile()
        rule.setContent { RecordingsScreen(onBack = {}) }
        rule.onNodeWithText("witness_1.m4a").assertExists()
        rule.onNodeWithText("2 KB", substring = true).assertExists()
        rule.onNodeWithText("empty.m4a").assertDoesNotExist()
        // The first delete is cancelled in its dialog and the file remains; only the confirmed
        // second one removes it.
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(rec.exists())
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No recordings yet").assertExists()
        assertFalse(rec.exists())
    }

    @Test fun dashboardCountsMyAlertsAndAlertsIHelpedAndOpensThem() {
        val uid = signIn()
        // Writes a resolved alert with the given victim, responder uids and start time; responders
        // mirrors the uids as maps.
        fun alert(id: String, victim: String, responders: List<String>, at: Long) =
            db.collection("sos_alerts").document(id).set(mapOf(
                "alertId" to id, "victimUid" to victim, "status" to "resolved", "startedAt" to at,
                "responderUids" to responders, "responders" to responders.map { mapOf("uid" to it) }))
        alert("m1", uid, listOf("r1"), 1_000)
        alert("m2", uid, listOf("r1", "r2"), 2_000)
        alert("h1", "v9", listOf(uid), 3_000)
        // Neither victim nor responder is the user, so this alert counts nowhere.
        alert("x", "v9", listOf("r9"), 4_000)
        var opened: String? = null
        rule.setContent { DashboardScreen(onBack = {}, onOpenAlert = { opened = it }) }
        waitFor("Alerts sent")
        // 2 sent, 1 helped, 1 + 2 responders came, 0 recordings
        listOf("2", "1", "3", "0").forEach { rule.onNodeWithText(it).assertExists() }
        // The first View opens m2, the later of the two sent alerts, and the third opens h1. So
        // sent alerts come first, newest first, with the helped alert after them.
        rule.onAllNodesWithText("View")[0].performClick()
        assertEquals("m2", opened)
        rule.onAllNodesWithText("View")[2].performScrollTo().performClick()
        assertEquals("h1", opened)
    }
}
