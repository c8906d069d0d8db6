/*
 * Drives the home screen's SOS flow under Robolectric against Firestore and shadowed Android
 * services. An alert is raised from the button, the SosBus, a BLE ring or the safety tools, then
 * guarded by the PIN, resolved and followed by feedback. Each test composes the screen through
 * home(), acts by tapping visible text, and then checks the sos_alerts documents, the SMS shadows
 * and the started-service queue. Reading the started-service queue empties it. So a test calls
 * startedServices() once to discard earlier intents before an action whose intent it then inspects
 * with last().
 */
package com.telrolin.guardian.home

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.ble.RingBleManager
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.location.SosLocationService
import com.telrolin.guardian.model.Hotspot
import com.telrolin.guardian.model.User
import com.telrolin.guardian.nav.GuardianNavHost
import com.telrolin.guardian.safety.HotspotHolder
import com.telrolin.guardian.safety.HotspotMonitor
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.screens.HomeScreen
import com.telrolin.guardian.viewmodel.AuthStage
import com.telrolin.guardian.viewmodel.AuthState
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager

/** J11 SOS from the home screen, J12 while it is active, J13 feedback after it, J14 banners. */
@RunWith(RobolectricTestRunner::class)
class HomeSosTest {
    /**
     * Compose test rule that hosts each test's content; its waitUntil and node finders drive every
     * check below.
     */
    @get:Rule val rule = createComposeRule()
    private val db = FirebaseFirestore.getInstance()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each use asks ServiceLocator and the system after setUp instead of holding a
     * value captured when the test object is built.
     */
    private val settings get() = ServiceLocator.settings(app)
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * Account id of the user signed in by setUp; it is also the victimUid the alerts here are
     * expected to carry.
     */
    private lateinit var uid: String

    /**
     * Order matters: the reset runs first, then pending SOS requests are discarded so a request
     * left by another test cannot raise an alert, and the user, permissions and a location of
     * 12.97, 77.59 are set before any screen is composed.
     */
    @Before fun setUp() {
        TestSupport.reset()
        SosBus.consume(); SosBus.consumeBackup()
        uid = TestSupport.signedInUser()
        TestSupport.grant()
        TestSupport.grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        TestSupport.setLocation(12.97, 77.59)
    }

    /**
     * Composes HomeScreen for a READY user built from uid; passing sosEnabled=false gives the
     * account with SOS off. The remaining callbacks are empty lambdas, so taps that reach them do
     * nothing here.
     */
    private fun home(sosEnabled: Boolean = true) {
        val user = User(uid = uid, guardianId = "GRD-TEST01", name = "Asha", email = "asha@example.com", sosEnabled = sosEnabled)
        rule.setContent { HomeScreen(AuthState(AuthStage.READY, user), {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
    }

    /**
     * Polls for up to 5 s until some node contains the text as a substring, and fails with a
     * timeout otherwise.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first so that items below the fold can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * single() fails unless exactly one alert exists, so every caller expects one SOS only; the
     * Task result is read directly, relying on the query having completed.
     */
    private fun alert(): DocumentSnapshot = db.collection("sos_alerts").get().result.documents.single()

    /**
     * Returns the alert only after the screen shows it active, so the document exists when it is
     * read.
     */
    private fun startSos(): DocumentSnapshot {
        home(); click("SOS"); waitFor("SOS ACTIVE")
        return alert()
    }

    /**
     * nextStartedService removes each intent as it returns it and yields null once none are left,
     * which ends the sequence; a call therefore empties the queue.
     */
    private fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * The same PIN dialog serves blocking a responder and marking safe.
     */
    private fun enterPin(pin: String) {
        rule.onNodeWithText("SOS PIN").performTextReplacement(pin)
        rule.onNodeWithText("Confirm").performClick()
    }

    /**
     * arrayUnion adds one responder entry to the alert, the way a responder joining would appear
     * to the home screen.
     */
    private fun addResponder(alertId: String) =
        db.collection("sos_alerts").document(alertId).update("responders",
            FieldValue.arrayUnion(mapOf("uid" to "r1", "name" to "Ravi", "lat" to 12.98, "lng" to 77.59)))

    /**
     * Only the contact with notifyBySms true is texted, which is why the banner counts 1.
     */
    @Test fun sosCreatesTheAlertTextsSmsContactsAndStartsLiveLocation() {
        val contacts = db.collection("users/$uid/contacts")
        ShadowSmsManager.setDefaultSmsSubscriptionId(1) // a phone with an SMS SIM
        contacts.document("c1").set(mapOf("name" to "Mum", "phone" to "98765 43210", "notifyBySms" to true))
        contacts.document("c2").set(mapOf("name" to "Ravi", "phone" to "98111 11111", "notifyBySms" to false))
        val doc = startSos()
        assertEquals(uid, doc.getString("victimUid"))
        assertEquals("GRD-TEST01", doc.getString("guardianId"))
        // 12.97 is the location set in setUp, so the alert takes its position from the current
        // location.
        assertEquals(12.97, doc.get("lat") as Double, 1e-9)
        assertEquals("active", doc.getString("status"))
        waitFor("SMS sent to 1 emergency contact(s)")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        // The stored "98765 43210" is sent as "+919876543210": spaces removed and the +91 prefix
        // added.
        assertEquals("+919876543210", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // single() also checks the live location service was started exactly once; its alert_id
        // extra ties it to this alert's document id.
        val live = startedServices().single { it.component?.className == SosLocationService::class.java.name }
        assertEquals(doc.id, live.getStringExtra("alert_id"))
    }

    @Test fun sosRefusedForAnAccountWithSosDisabled() {
        home(sosEnabled = false); click("SOS")
        waitFor("SOS is turned off for your account")
        assertTrue(db.collection("sos_alerts").get().result.documents.isEmpty())
    }

    @Test fun sosRefusedWithLocationOffOpensLocationSettings() {
        shadowOf(lm).setLocationEnabled(false)
        home(); click("SOS")
        waitFor("Turn on location")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity?.action)
        assertTrue(db.collection("sos_alerts").get().result.documents.isEmpty())
    }

    @Test fun quietSosShowsNothingOfTheActiveSos() {
        settings.quietSos = true
        home(); click("SOS")
        // With quiet SOS nothing appears on screen to wait for, so the wait is on the alert count
        // instead.
        rule.waitUntil(5_000) { db.collection("sos_alerts").get().result.size() == 1 }
        rule.onAllNodes(hasText("SOS ACTIVE")).assertCountEquals(0)
        rule.onAllNodes(hasText("I'm safe")).assertCountEquals(0)
    }

    @Test fun imSafeNeedsTheSetPinAndResolvesTheAlert() {
        val id = startSos().id
        settings.setPin("1234")
        addResponder(id)
        waitFor("Ravi")
        // A wrong PIN for blocking a responder is reported on the alert; the responder stays.
        click("Block"); enterPin("0000")
        waitFor("Wrong PIN. For safety, help was NOT removed")
        // The failed block attempt is logged on the alert as a blockPinFailures list whose one
        // entry names responder r1.
        assertEquals("r1", (alert().get("blockPinFailures") as List<*>).map { (it as Map<*, *>)["responderUid"] }.single())
        // Drains the service queue so the last() check below sees only intents started from here
        // on.
        startedServices()
        click("I'm safe"); enterPin("9999")
        waitFor("Wrong PIN. Your SOS stays active.")
        assertEquals("active", alert().getString("status"))
        enterPin("1234")
        waitFor("Marked safe. Alert closed.")
        // Only the correct PIN sets status to resolved, and resolving sends the live location
        // service its stop action.
        assertEquals("resolved", alert().getString("status"))
        assertEquals("com.telrolin.guardian.LIVELOC_STOP", startedServices().last().action)
    }

    @Test fun falseAlarmResolvesWithTheFlagAndStopsLiveLocation() {
        startSos()
        click("Cancel (false alarm)")
        waitFor("Cancelled")
        assertEquals(true, alert().getBoolean("falseAlarm"))
        assertEquals("resolved", alert().getString("status"))
        // Keeps only live-location intents: the first is the start from the SOS and the last is
        // the stop from the cancel.
        val (start, stop) = startedServices().filter { it.component?.className == SosLocationService::class.java.name }
            .let { it.first() to it.last() }
        assertEquals("com.telrolin.guardian.LIVELOC_STOP", stop.action)
        // Stopped within the recorder's 1.5 s start delay, the service never opens the microphone.
        val resolvedAt = alert().get("updatedAt")
        // Runs the service from the real start intent, since Robolectric only records started
        // services and does not run them.
        val live = Robolectric.buildService(SosLocationService::class.java, start).create().startCommand(0, 1).get()
        // Waits for the service's first location push, so that no write of it lands in a later test.
        val until = System.currentTimeMillis() + 5_000
        while (alert().get("updatedAt") == resolvedAt && System.currentTimeMillis() < until) Thread.sleep(10)
        live.onStartCommand(stop, 0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // listFiles gives null when the cache folder is missing, and isNullOrEmpty accepts that as
        // well as an empty folder.
        assertTrue(app.cacheDir.listFiles { f -> f.name.startsWith("sos_seg_") }.isNullOrEmpty())
    }

    @Test fun feedbackNoAfterAnSosWithRespondersFilesASafetyReport() {
        val id = startSos().id
        addResponder(id)
        waitFor("Ravi")
        click("I'm safe")
        waitFor("Did the responders treat you well?")
        rule.onNodeWithText("If not, what happened?").performTextReplacement("He followed me home")
        click("No")
        waitFor("our safety team will review this")
        val report = db.collection("safety_reports").get().result.documents.single()
        assertEquals(uid, report.getString("reporterUid"))
        // The report keeps the typed text and appends the alert id, e.g. "He followed me home
        // [alert:abc]" for alert abc.
        assertEquals("He followed me home [alert:$id]", report.getString("details"))
    }

    @Test fun aRequestOnTheSosBusRaisesAnSos() {
        // The request is posted before the screen exists, so the home screen must pick up a
        // pending request once composed; the reason string becomes alertType.
        SosBus.requestSos("safety_timer")
        home()
        waitFor("SOS ACTIVE")
        assertEquals("safety_timer", alert().getString("alertType"))
    }

    @Test fun dangerZoneImSafeCancelsTheCountdown() {
        // Centred on the setUp location with a 300 m radius, so the user is inside the zone from
        // the first check.
        HotspotRepository(app).add(Hotspot(name = "Dark lane", lat = 12.97, lng = 77.59, radiusMeters = 300))
        val scope = MainScope()
        val monitor = HotspotMonitor(app, scope).apply { windowSeconds = 5 }
        HotspotHolder.setMonitor(monitor)
        home()
        rule.runOnIdle { monitor.start() }
        waitFor("You are in the danger zone Dark lane")
        click("I'm safe")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Are you safe?")).fetchSemanticsNodes().isEmpty() }
        // Advances past the window; an uncancelled countdown would now have posted an SOS request
        // or written an alert, both checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        rule.waitForIdle()
        assertFalse(SosBus.consume())
        assertTrue(db.collection("sos_alerts").get().result.documents.isEmpty())
        scope.cancel()
    }

    @Test fun ringPressRaisesAnSos() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter!!
        shadowOf(adapter).setEnabled(true)
        val ring = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // Advertises the ring's 16-bit service FFE0.
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, byteArrayOf(3, 0x03, 0xE0.toByte(), 0xFF.toByte())) as ScanRecord
        // RSSI -50 and a zero timestamp; this is the result the scan started by the SOS ring
        // button will find.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(ring, record, -50, 0L))
        home()
        click("SOS ring")
        // Tapping the button must have opened exactly one GATT client to the ring.
        val gatt: BluetoothGatt = rule.runOnIdle { shadowOf(ring).bluetoothGatts.single() }
        // The button characteristic supports notify; the descriptor added next is the standard
        // client characteristic configuration descriptor a client writes to turn notifications on.
        val button = BluetoothGattCharacteristic(RingBleManager.BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        button.addDescriptor(BluetoothGattDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(RingBleManager.SERVICE, 0).apply { addCharacteristic(button) })
        shadowOf(gatt).allowCharacteristicNotification(button)
        rule.runOnIdle { shadowOf(ring).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        waitFor("Connected")
        // Delivers a button notification with value 1, which must raise an SOS of type
        // wearable_ring.
        rule.runOnIdle { shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, button, byteArrayOf(1)) }
        waitFor("SOS ACTIVE")
        assertEquals("wearable_ring", alert().getString("alertType"))
    }

    @Test fun resolvingOnTheAlertPageStopsLiveLocation() {
        val id = startSos().id
        startedServices()
        // Resolves outside the home screen, so the screen must learn of it by observing the alert.
        runBlocking { ServiceLocator.sosRepo.resolve(id) } // the alert page's "Resolve — I'm safe"
        waitFor("Alert closed. Stay safe.")
        assertEquals("com.telrolin.guardian.LIVELOC_STOP", startedServices().last().action)
    }

    @Test fun aBlockedResponderIsRemovedAndHisLocationSyncRefused() {
        val ravi = TestSupport.signedInUser(name = "Ravi", email = "ravi@example.com") // signed in from here on
        val id = startSos().id
        settings.setPin("1234")
        // Both responderUids and responders name the second account, so it is listed and is the
        // responder blocked below.
        db.collection("sos_alerts").document(id).update("responderUids", listOf(ravi),
            "responders", listOf(mapOf("uid" to ravi, "name" to "Ravi", "lat" to 12.98, "lng" to 77.59)))
        waitFor("Ravi")
        click("Block"); enterPin("1234")
        waitFor("Responder blocked and removed")
        rule.onAllNodes(hasText("Ravi", substring = true)).assertCountEquals(0)
        // Made as the blocked account, the sync must throw; runCatching captures what runBlocking
        // rethrows.
        assertTrue(runCatching { runBlocking { ServiceLocator.sosRepo.syncResponderLocation(id) } }.isFailure)
    }

    @Test fun sendSosNowFromSafetyToolsReturnsToTheOneHome() {
        lateinit var nav: NavHostController
        rule.setContent { nav = rememberNavController(); GuardianNavHost(nav, viewModel()) }
        waitFor("Safety tools"); click("Safety tools")
        // A timer is started before SEND SOS NOW is tapped.
        waitFor("+20 min"); click("+20 min"); click("SEND SOS NOW")
        waitFor("SOS ACTIVE")
        assertEquals("home", nav.currentDestination?.route)
        // No previous entry means Safety tools was popped and home is the only screen on the back
        // stack.
        assertNull(nav.previousBackStackEntry)
    }
}
