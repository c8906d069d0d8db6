/*
 * Runs MainActivity under Robolectric on a fixed 411 by 891 dp screen and drives the account
 * journeys through the UI. Each test resets shared state, passes the consent and onboarding gates,
 * seeds an account, launches the activity, then alternates UI actions with waits for expected
 * text. Besides what the screen shows, tests read the users/{uid} document and the auth object
 * directly to check what each flow stored.
 */
package com.telrolin.guardian.account

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import com.telrolin.guardian.model.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4 register, J5 log in, J6 verify email, J7 sign out, J8 profile, J9 responder verification, J10 privacy. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountFlowTest {
    /**
     * An empty rule: each test launches the activity through ActivityScenario, and the rule only
     * finds and waits on its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val email = "asha@example.com"

    /**
     * Reset runs first because it nulls the cached settings repository; pastGates then writes
     * consent and onboarding into a fresh one for this test's application.
     */
    @Before fun clean() { TestSupport.reset(); TestSupport.pastGates() }

    /**
     * Fixed ID and token values give later asserts something to match; with signedIn false the
     * account still exists, but the app opens on the login screen.
     */
    private fun seed(signedIn: Boolean = true): String =
        TestSupport.signedInUser(profile = { it.copy(guardianId = "GRD-TEST01", fcmToken = "tok-1") })
            .also { if (!signedIn) auth.signOut() }

    private fun profile(uid: String) = db.collection("users").document(uid).get().result
    private fun start() = ActivityScenario.launch(MainActivity::class.java)
    private fun waitFor(text: String) {
        // Polls for up to 5 seconds until some node contains the text, then waits for idle so the
        // next action hits a settled screen.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Matching only nodes with a click action leaves out non-clickable nodes with the same text,
     * so onNode finds a single target.
     */
    private fun press(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun pressScrolled(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun openProfile() {
        waitFor("Hi, Asha")
        rule.onNodeWithContentDescription("Profile").performClick()
        waitFor("GUARDIAN ID")
    }

    @Test fun registerStoresTheProfileAndOpensVerify() {
        seed(signedIn = false)
        start().use {
            waitFor("Welcome back")
            press("New to Guardian? Create an account")
            // This email is the one seed already registered, so the first attempt must fail as a
            // duplicate; later steps change one field at a time and keep the rest.
            type("Full name", "Ravi"); type("Email", email); type("Password (6+ characters)", "secret1")
            press("Create account")
            waitFor("That email is already registered")
            type("Email", "ravi@")
            press("Create account")
            waitFor("Enter a valid email")
            // A name of one space counts as empty, so this attempt with a valid email fails on the
            // blank-field check.
            type("Full name", " "); type("Email", "ravi@example.com")
            press("Create account")
            waitFor("Fill in your name, email and password")
            type("Full name", "Ravi")
            press("Create account")
            waitFor("Verify your email")
            rule.onNodeWithText("ravi@example.com").assertExists()
            val p = profile(auth.currentUser!!.uid)
            assertEquals("Ravi", p.getString("name"))
            // The generated ID must be GRD- followed by six characters from A-Z or 2-9.
            assertTrue(p.getString("guardianId")!!.matches(Regex("GRD-[A-Z2-9]{6}")))
            assertEquals(true, p.getBoolean("privacyConsentAccepted"))
            assertEquals(1, auth.verificationEmailsSent("ravi@example.com"))
            val mail = db.collection("mail").get().result.documents.single()
            assertEquals(listOf("sales@company.example"), mail.get("to"))
        }
    }

    @Test fun loginWithWrongPasswordShowsErrorThenOpensHome() {
        seed(signedIn = false)
        start().use {
            waitFor("Welcome back")
            type("Email", email); type("Password", "wrong-pass")
            press("Log in")
            waitFor("Wrong email or password")
            type("Password", "secret1")
            press("Log in")
            waitFor("Hi, Asha")
        }
    }

    @Test fun unverifiedLoginOpensVerifyAndVerifiedEmailOpensHome() {
        // The account is created directly through auth, never marked verified, with a profile
        // lacking the verified flag, so login must stop at the verify screen.
        val uid = auth.createUserWithEmailAndPassword(email, "secret1").result.user!!.uid
        runBlocking { ServiceLocator.userRepo.createProfile(User(uid = uid, name = "Asha", email = email)) }
        auth.signOut()
        start().use {
            waitFor("Welcome back")
            type("Email", email); type("Password", "secret1")
            press("Log in")
            waitFor("Verify your email")
            press("Resend email")
            waitFor("Verification email re-sent")
            // The account was created outside the app's register flow, so the one counted email is
            // the resend.
            assertEquals(1, auth.verificationEmailsSent(email))
            press("I've verified my email")
            // Pressed before the account is verified, the check must refuse; only after
            // markEmailVerified does the same press open home.
            waitFor("Not verified yet")
            auth.markEmailVerified(email)
            press("I've verified my email")
            waitFor("Hi, Asha")
            assertEquals(true, profile(uid).getBoolean("emailVerified"))
        }
    }

    @Test fun signOutFromProfileClearsTokenAndReturnsToLogin() {
        val uid = seed()
        start().use { s ->
            openProfile()
            pressScrolled("Sign out")
            waitFor("Welcome back")
            // Sign-out must blank the stored push token, which seed set to tok-1, and leave no
            // current user.
            assertEquals("", profile(uid).getString("fcmToken"))
            assertNull(auth.currentUser)
            // Only login is left, so Back leaves the app.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
        }
    }

    @Test fun profileShowsIdCardStoresGuardianModeAndOpensRoutes() {
        val uid = seed()
        start().use { s ->
            openProfile()
            rule.onNodeWithText("GRD-TEST01").assertExists()
            rule.onNodeWithText(email).assertExists()
            // The test expects a single toggleable node, the mode switch; it starts on and one
            // click stores false.
            rule.onNode(isToggleable()).performClick()
            // Waits on the stored document rather than the UI, since the write lands
            // asynchronously.
            rule.waitUntil(5_000) { profile(uid).getBoolean("guardianMode") == false }
            // Reopened from home, the profile shows the stored mode.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openProfile()
            rule.onNode(isToggleable()).assertIsOff()
            // Turned back on elsewhere after home read it, the mode shows once the profile re-reads it.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Hi, Asha")
            // Changed in the store while home is showing, so the profile must re-read the document
            // rather than reuse what home already loaded.
            db.collection("users").document(uid).update("guardianMode", true)
            openProfile()
            rule.waitUntil(5_000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
            pressScrolled("Verified Responder")
            waitFor("Step 1 · Verify your phone")
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("GUARDIAN ID")
            rule.onNodeWithText("GRD-TEST01").performScrollTo()
            // Seven taps on the ID text must open the admin console; the text is scrolled into
            // view first so the taps land.
            repeat(7) { rule.onNodeWithText("GRD-TEST01").performClick() }
            waitFor("Admin console")
        }
    }

    @Test fun phoneCodeThenIdCheckLeavesResponderPending() {
        val uid = seed()
        val phone = "+919876543210"
        start().use { s ->
            openProfile()
            pressScrolled("Verified Responder")
            waitFor("Step 1 · Verify your phone")
            type("Phone number (with country code)", phone)
            press("Send code")
            waitFor("Step 1 · Enter the code")
            val code = auth.lastSmsCode(phone)!!
            // Picks a code sure to differ from the real one: if the sent code is 000000 it types
            // 111111, otherwise 000000.
            type("6-digit code", if (code == "000000") "111111" else "000000")
            press("Verify")
            waitFor("Phone verification failed")
            type("6-digit code", code)
            press("Verify")
            waitFor("Step 2 · Verify your identity")
            assertEquals(true, profile(uid).getBoolean("phoneVerified"))
            // Reopened from the profile, the screen shows the step that is still to do.
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("GUARDIAN ID")
            pressScrolled("Verified Responder")
            waitFor("Step 2 · Verify your identity")
            press("Start ID check")
            waitFor("Verification pending")
            val p = profile(uid)
            // Starting the ID check leaves the responder pending, records the provider placeholder
            // and takes the legal name from the profile name.
            assertEquals("pending", p.getString("responderStatus"))
            assertEquals("pending_provider", p.getString("kycProvider"))
            assertEquals("Asha", p.getString("legalName"))
        }
    }

    @Test fun privacyOpensFromProfileAndGoesBack() {
        seed()
        start().use {
            openProfile()
            pressScrolled("Privacy & Your Data")
            waitFor("Your safety data is handled with care")
            rule.onNodeWithContentDescription("Back").performClick()
            waitFor("GUARDIAN ID")
        }
    }
}
