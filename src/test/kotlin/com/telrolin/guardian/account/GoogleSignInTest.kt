/*
 * Drives Google sign-in end to end under Robolectric, with ShadowGoogleChooser answering
 * CredentialManager.getCredential in place of the system account chooser. Before each tap the test
 * sets the shadow's companion account. A null account yields a user-cancelled error, and an
 * email/name pair yields a Google ID-token credential for that account. Each run starts from
 * TestSupport.reset and pastGates, so the launched activity opens on the login screen. From there
 * it checks the cancel message, the profile written on the first sign-in, and that signing out and
 * in again reuses the same uid and Guardian ID.
 */
package com.telrolin.guardian.account

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.TestSupport
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Plays Google's account chooser: picks [account] (email to name), or is cancelled when it is null. */
@Implements(android.credentials.CredentialManager::class, minSdk = 34)
class ShadowGoogleChooser {
    /**
     * Lives in the companion because Robolectric creates the shadow instance itself. Nothing here
     * clears it, so the value last assigned applies to every later tap until it is set again.
     */
    companion object { var account: Pair<String, String>? = null }

    /**
     * Replaces CredentialManager.getCredential on SDK 34 and above. Both outcomes are posted
     * through the caller's executor rather than invoked inline.
     */
    @Implementation
    protected fun getCredential(context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
                                callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        // A null account returns early after posting TYPE_USER_CANCELED, carrying the message text
        // the test later waits for on screen.
        val (email, name) = account
            ?: return executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Sign-in was cancelled")) }
        // The email becomes the credential id and the name its display name. The ID token comes
        // from issueGoogleIdToken on the shared FirebaseAuth instance for the same pair.
        val google = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name)
            .setIdToken(FirebaseAuth.getInstance().issueGoogleIdToken(email, name)).build()
        // Wraps the Google credential's type and data bundle in a plain Credential, which is the
        // shape a GetCredentialResponse carries.
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }
}

/** J5b Sign in with Google. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowGoogleChooser::class])
class GoogleSignInTest {
    /**
     * Uses an empty rule because ActivityScenario launches MainActivity itself. The rule only
     * finds nodes in whatever activity is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Profiles are keyed by uid. The final assertion expects exactly one document in this
     * collection.
     */
    private val users = FirebaseFirestore.getInstance().collection("users")

    /**
     * Resets shared state and moves past the start gates, so a launch lands on the login screen.
     */
    @Before fun clean() { TestSupport.reset(); TestSupport.pastGates() }

    /**
     * Polls for up to 5 s for any node containing the text, then lets pending recomposition settle
     * before the next assertion.
     */
    private fun waitFor(text: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
    }
    /**
     * Requires a click action as well as the label, so a non-clickable node with the same text is
     * not matched.
     */
    private fun google() = rule.onNode(hasText("Continue with Google") and hasClickAction()).performClick()

    @Test fun firstGoogleSignInCreatesTheProfileThenReusesItAndCancelStaysOnLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Welcome back")
            // The cancel case comes first. The error must appear while the login screen stays in
            // place.
            ShadowGoogleChooser.account = null
            google()
            waitFor("Sign-in was cancelled")
            rule.onNode(hasText("Welcome back")).assertExists()

            ShadowGoogleChooser.account = "mira@example.com" to "Mira"
            google()
            waitFor("Hi, Mira")
            // The uid from this first sign-in anchors the reuse checks further down.
            val uid = auth.currentUser!!.uid
            val p = users.document(uid).get().result
            assertEquals("Mira", p.getString("name"))
            assertEquals(true, p.getBoolean("emailVerified"))
            val guardianId = p.getString("guardianId")!!
            // A Guardian ID is GRD- followed by six characters drawn from capital letters and the
            // digits 2 to 9.
            assertEquals(true, guardianId.matches(Regex("GRD-[A-Z2-9]{6}")))

            rule.onNodeWithContentDescription("Profile").performClick()
            waitFor("GUARDIAN ID")
            // Sign out is scrolled into view first, since it may lie beyond the visible area of
            // the 411x891 dp screen.
            rule.onNode(hasText("Sign out") and hasClickAction()).performScrollTo().performClick()
            waitFor("Welcome back")
            google()
            waitFor("Hi, Mira")
            // The second sign-in with the same chooser account must reuse the uid. It must also
            // add no second profile, because single() fails on zero documents or several.
            assertEquals(uid, auth.currentUser!!.uid)
            assertEquals(guardianId, users.get().result.documents.single().getString("guardianId"))
        }
    }
}
