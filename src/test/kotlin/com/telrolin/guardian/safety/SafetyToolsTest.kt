/*
 * Covers the safety tools under Robolectric: the countdown timer and its deadline in preferences,
 * check-in SMS, fake call, Witness Mode, Voice Guard, reports, shared places and danger zones.
 * Most tests compose SafetyToolsScreen, whose SOS callback posts a safety_timer request to SosBus,
 * so an SOS is detected with SosBus.consume(). Timing mixes two clocks: deadlines compare against
 * System.currentTimeMillis, so some tests sleep for real. Delayed main-thread work runs only when
 * the helpers advance the main looper. Witness Mode is stopped and sealed after every test so no
 * recording carries over.
 */
package com.telrolin.guardian.safety

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.telephony.SmsManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.model.EmergencyContact
import com.telrolin.guardian.screens.HotspotsScreen
import com.telrolin.guardian.screens.SafetyToolsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.time.Duration

/** J25 timer, J26 check-in, J27 fake call, J28 witness, J29 Voice Guard, J30 report, J31 shared place, J32 danger zones. */
@RunWith(RobolectricTestRunner::class)
class SafetyToolsTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context get() = TestSupport.ctx
    private val db = FirebaseFirestore.getInstance()

    /**
     * Clears pending SOS requests after the reset so each test's consume() reflects only its own
     * actions.
     */
    @Before fun clean() { TestSupport.reset(); TestSupport.grant(); SosBus.consume() }
    /**
     * Runs after every test, passing or failing, so a running Witness recording cannot carry into
     * the next one.
     */
    @After fun stopWitness() { WitnessService.stop(ctx); WitnessService.sealNow(ctx) }

    /**
     * shown lets a test remove the screen and show it again without recomposing a new content
     * lambda.
     */
    private fun screen(shown: MutableState<Boolean> = mutableStateOf(true)) = rule.setContent {
        // As the nav host joins it.
        if (shown.value) SafetyToolsScreen(onBack = {}, onTriggerSos = { SosBus.requestSos("safety_timer") }, onOpenRecordings = {})
    }
    /**
     * Advances the looper's clock by ms, then lets Compose settle so the UI reflects the tasks
     * that ran.
     */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); rule.waitForIdle() }
    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        // Each poll advances the main looper by 100 ms, so delayed work keeps progressing while
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Picks the switch in the same row as the title, since the screen has several toggles.
     */
    private fun switchBy(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title))).performScrollTo()
    /**
     * Pops intents until one for cls appears; earlier ones are discarded, and null comes back when
     * none match.
     */
    private fun started(cls: Class<*>): Intent? =
        generateSequence { shadowOf(ctx as Application).nextStartedService }.firstOrNull { it.component?.className == cls.name }

    @Test fun timerResumesExpiresCountsDownSafeCancelsAndSendSosNow() {
        // A deadline armed before the screen is opened again is picked up and raises the SOS when it passes.
        val shown = mutableStateOf(true)
        screen(shown)
        // The screen is removed first so the deadline written next is met only when it is shown
        // again.
        shown.value = false; rule.waitForIdle()
        ctx.getSharedPreferences("guardian_timer_guard", 0).edit()
            .putLong("deadline", System.currentTimeMillis() + 1_500).commit()
        shown.value = true
        // "00:0" matches any remaining time under ten seconds, here the 1.5 s countdown.
        waitFor("00:0")
        // The deadline is wall-clock time, so the thread sleeps until 100 ms past it, then the
        // looper runs 3 s so the expiry check executes.
        Thread.sleep(TimerGuard.deadline(ctx) - System.currentTimeMillis() + 100); idle(3_000)
        assertTrue(SosBus.consume()); assertEquals(0L, TimerGuard.deadline(ctx))

        rule.onNodeWithText("Custom (min)").performTextReplacement("1")
        click("Start")
        rule.onNodeWithText("01:00").assertExists()
        // After one second the display reads 00:59 while the deadline stays in the future.
        Thread.sleep(1_100); idle(1_000)
        rule.onNodeWithText("00:59").assertExists()
        assertTrue(TimerGuard.deadline(ctx) > System.currentTimeMillis())
        assertNotNull("the timer arms Witness Mode", started(WitnessService::class.java))
        click("I am SAFE")
        rule.onNodeWithText("+10 min").assertExists()
        assertEquals(0L, TimerGuard.deadline(ctx))
        assertFalse(WitnessService.on)

        // SEND SOS NOW on a running 20 min timer raises the SOS at once and clears the deadline.
        click("+20 min"); click("SEND SOS NOW")
        assertTrue(SosBus.consume()); assertEquals(0L, TimerGuard.deadline(ctx))
    }

    @Test fun overdueTimerGuardFiresOnResumeAndAFutureOneDoesNot() {
        // A deadline still ahead must not fire when the activity starts.
        TimerGuard.arm(ctx, 10)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(SosBus.consume())
        // Arming with -1 leaves an overdue deadline, which starting the activity turns into an SOS
        // and clears.
        TimerGuard.arm(ctx, -1)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(SosBus.consume())
        assertEquals(0L, TimerGuard.deadline(ctx))
    }

    @Test fun aRunningTimerOutlivesSafetyToolsAndRaisesTheSosAtHome() {
        TestSupport.pastGates(); TestSupport.signedInUser(); TestSupport.setLocation(12.97, 77.59)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Hi, Asha")
            ctx.getSharedPreferences("guardian_timer_guard", 0).edit()
                .putLong("deadline", System.currentTimeMillis() + 2_000).commit()
            click("Safety tools"); waitFor("00:0")
            // Leaving Safety tools with back must not cancel the timer; the home screen raises the
            // SOS once it passes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Hi, Asha")
            Thread.sleep(TimerGuard.deadline(ctx) - System.currentTimeMillis() + 100)
            waitFor("SOS ACTIVE")
        }
        assertEquals("safety_timer", db.collection("sos_alerts").get().result.documents.single().getString("alertType"))
    }

    @Test fun checkInTextsTheContactsAndWithoutContactsSaysSo() {
        val uid = TestSupport.signedInUser()
        TestSupport.setLocation(12.97, 77.59)
        screen()
        click("Send “I'm safe”")
        waitFor("Add emergency contacts first")
        rule.onNodeWithContentDescription("Dismiss").performClick()
        ShadowSmsManager.setDefaultSmsSubscriptionId(1)   // a phone with an SMS SIM
        runBlocking { ServiceLocator.contactsRepo.upsert(uid, EmergencyContact(name = "Mum", phone = "9876543210")) }
        click("Send “I'm safe”")
        waitFor("Check-in sent to 1 contact(s)")
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentMultipartTextMessageParams
        // The message may be split in parts, so they are joined before searching.
        val text = sms.parts.joinToString("")
        assertEquals("+919876543210", sms.destinationAddress)
        // The text carries the current location as a maps query with the coordinates from
        // setLocation.
        assertTrue(text, text.contains("I'm safe") && text.contains("maps?q=12.97,77.59"))
    }

    @Test fun fakeCallRingsAnswerHangUpRecordsAndDeclineStops() {
        screen()
        click("In 10 s")
        waitFor("Amma will call shortly")
        idle(10_000)
        waitFor("Incoming call")
        rule.onNodeWithText("Answer").performClick()
        waitFor("On call")
        rule.onNodeWithText("Hang up").performClick()
        waitFor("Call ended")
        val dir = File(ctx.filesDir, "recordings")
        // Answering and hanging up leave one recording whose name starts with fakecall_.
        assertEquals(1, dir.listFiles { f -> f.name.startsWith("fakecall_") }!!.size)

        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.onNodeWithText("Caller", substring = true).performScrollTo().performTextReplacement("Boss")
        click("In 30 s")
        idle(30_000)
        waitFor("Incoming call")
        rule.onAllNodesWithText("Boss").assertCountEquals(2)   // the field and the caller
        rule.onNodeWithText("Decline").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Incoming call…").assertDoesNotExist()
        // Declining ends the incoming call and shows the delay buttons again.
        rule.onNodeWithText("In 10 s").assertExists()
    }

    @Test fun witnessOnOffLeavesAClipThatSealNowReturns() {
        screen()
        switchBy("Witness Mode").performClick()
        // Builds the service from the intent the switch started, since Robolectric only records
        // it.
        val service = Robolectric.buildService(WitnessService::class.java, started(WitnessService::class.java)!!)
            .create().startCommand(0, 1)
        // Turned on by hand, so the service does not count as auto-armed.
        assertFalse(WitnessService.autoArmed)
        switchBy("Witness Mode").performClick()
        service.destroy()   // the system ends the service that stop() asked to stop
        // sealNow hands back the clip once, saved under recordings with a witness_ name; a second
        // call finds nothing left.
        val clips = WitnessService.sealNow(ctx)
        assertEquals(1, clips.size)
        assertTrue(clips[0].name.startsWith("witness_") && clips[0].exists())
        assertEquals(File(ctx.filesDir, "recordings"), clips[0].parentFile)
        assertTrue("sealed once", WitnessService.sealNow(ctx).isEmpty())
    }

    @Test fun voiceGuardDisclosureStartsItTheKeywordRaisesSosAndBootRestoresIt() {
        TestSupport.pastGates()
        screen()
        switchBy("Voice Guard").performClick()
        // Turning Voice Guard on first shows a disclosure naming the phrase; only Turn on enables
        // it.
        rule.onNodeWithText("listen for “${VoiceGuard.PHRASE}”", substring = true).assertExists()
        rule.onNodeWithText("Turn on").performClick()
        assertTrue(ServiceLocator.settings(ctx).voiceGuardEnabled)
        Robolectric.buildService(VoiceGuard::class.java, started(VoiceGuard::class.java)!!).create().startCommand(0, 1)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun say(text: String) = recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
        say("what time is it")
        assertFalse(SosBus.consume())
        // Mixed case and extra words around the phrase still raise the SOS, while unrelated speech
        // did not.
        say("Please HELP ME GUARDIAN now")
        assertTrue(SosBus.consume())

        // After a restart (API 34+): a notification that opens the app, which starts Voice Guard again.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The boot notification's content intent opens MainActivity; launching with it starts
        // Voice Guard again.
        val open = shadowOf(shadowOf(nm).getNotification(41001).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertNotNull(started(VoiceGuard::class.java))
    }

    @Test fun reportLandsInSafetyReportsWithAMail() {
        val uid = TestSupport.signedInUser()
        screen()
        click("Write a report")
        rule.onNodeWithText("Others").performScrollTo().performClick()
        // Submit stays disabled until the required details are filled.
        rule.onNodeWithText("Submit").assertIsNotEnabled()
        rule.onNodeWithText("Details (required)").performTextReplacement("Followed me home")
        rule.onNodeWithText("Where").performTextReplacement("  MG Road ")
        rule.onNodeWithText("Submit").assertIsEnabled().performClick()
        waitFor("Your report was filed")
        val report = db.collection("safety_reports").get().result.documents.single()
        assertEquals(uid, report.getString("reporterUid"))
        assertEquals("Others", report.getString("situation"))
        assertEquals("MG Road", report.getString("where"))
        assertEquals("Followed me home", report.getString("details"))
        // Each mail document's message map is read; one must carry a subject naming the situation.
        val mail = db.collection("mail").get().result.documents.map { it.get("message") as Map<*, *> }
        assertTrue(mail.any { it["subject"] == "[Guardian] Safety report: Others" })
    }

    @Test fun sharedPlaceIsStoredPendingInKmAndTheAdvisorWarnsOnlyOnceApproved() {
        val uid = TestSupport.signedInUser()
        TestSupport.setLocation(12.9716, 77.5946)
        screen()
        click("Mark a place")
        rule.waitForIdle()
        rule.onNodeWithText("Place name").performTextReplacement("Dark underpass")
        rule.onNodeWithText("Harassment").performScrollTo().performClick()
        rule.onNodeWithText("Radius (m)").performScrollTo().performTextReplacement("800")
        rule.onNodeWithText("Submit").performClick()
        waitFor("once the safety team approves it")
        val doc = db.collection("reported_places").get().result.documents.single()
        assertEquals("pending", doc.getString("status"))
        // 800 m is stored as radiusKm 0.8.
        assertEquals(0.8, doc.get("radiusKm") as Double, 1e-9)
        assertEquals(uid, doc.getString("reporterUid"))
        assertEquals(12.9716, doc.get("lat") as Double, 1e-6)

        // Another user standing there: nothing while pending, an advisory once approved.
        FirebaseAuth.getInstance().signOut()
        TestSupport.signedInUser(email = "ravi@example.com")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val scope = CoroutineScope(Dispatchers.Main)
        ReportedPlaceAdvisor(ctx, scope).start()
        idle(1_000)
        // While the place is pending no notification is posted.
        assertTrue(nm.allNotifications.isEmpty())
        runBlocking { ServiceLocator.sosRepo.approveReportedPlace(doc.id) }
        // 61 s of looper time lets the advisor run again and see the approval.
        idle(61_000)
        val n = nm.allNotifications.single()
        assertTrue(n.extras.getCharSequence("android.text").toString().contains("Dark underpass"))
        scope.cancel()
    }

    @Test fun zonesAddListRemoveAndEnteringOneStartsThePrompt() {
        TestSupport.setLocation(12.9716, 77.5946)
        rule.setContent { HotspotsScreen(onBack = {}) }
        rule.onNodeWithText("Zone name").performTextReplacement("Park")
        rule.onNodeWithText("Add zone at my location").performClick()
        // A zone added at the current location gets a 200 m radius.
        waitFor("200 m radius")
        rule.onNodeWithText("Park").assertExists()
        assertEquals(listOf("Park"), HotspotRepository(ctx).list().map { it.name })
        rule.onNodeWithContentDescription("Remove").performClick()
        rule.onNodeWithText("Park").assertDoesNotExist()
        assertTrue(HotspotRepository(ctx).list().isEmpty())

        rule.onNodeWithText("Zone name").performTextReplacement("Station")
        rule.onNodeWithText("Add zone at my location").performClick()
        waitFor("Station")
        // The screen's single toggle turns zone alerts off, so the monitor below raises no prompt.
        rule.onNode(isToggleable()).performClick()   // alerts off: no prompt
        val scope = CoroutineScope(Dispatchers.Main)
        val monitor = HotspotMonitor(ctx, scope).apply { start() }
        idle(1_000)
        assertFalse(monitor.prompt.value.active)
        rule.onNode(isToggleable()).performClick()
        // With alerts back on, 20 s of looper time let the monitor find the user inside the zone
        // and start the prompt.
        idle(20_000)
        assertTrue(monitor.prompt.value.active)
        assertEquals("Station", monitor.prompt.value.zoneName)
        // Stopped so the monitor's work does not run on into later tests.
        monitor.stop(); scope.cancel()
    }
}
