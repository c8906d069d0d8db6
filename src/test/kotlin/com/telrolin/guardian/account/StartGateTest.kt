/*
 * Checks MainActivity's first-run path: the terms gate, three onboarding pages, then login. State
 * is read back through ConsentStore and ServiceLocator.settings on the application context. Every
 * test starts from TestSupport.reset, so consent is unaccepted unless a test accepts it before
 * launch.
 */
package com.telrolin.guardian.account

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.TestSupport
import com.telrolin.guardian.consent.ConsentStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start, J1 terms gate, J2 onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartGateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun clean() = TestSupport.reset()

    /**
     * Matches the text exactly, unlike the substring waits used elsewhere, and does not wait for
     * idle afterwards.
     */
    private fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun firstStartShowsTermsThenOnboardingThenLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Terms come first, and consent is not yet stored at this point.
            waitFor("Before you continue")
            assertFalse(ConsentStore.isAccepted(app))
            rule.onNodeWithText("Accept").performClick()
            // Tapping Accept stores consent at once, before onboarding appears.
            assertTrue(ConsentStore.isAccepted(app))
            waitFor("One tap. Real help.")
            rule.onNodeWithText("Next").performClick()
            waitFor("Nearby, not far away.")
            rule.onNodeWithText("Next").performClick()
            waitFor("Built for real situations.")
            // The last onboarding page offers Get started in place of Skip.
            rule.onNodeWithText("Skip").assertDoesNotExist()
            rule.onNodeWithText("Get started").performClick()
            waitFor("Welcome back")
            // Finishing onboarding persists the flag that keeps it from being shown again.
            assertTrue(ServiceLocator.settings(app).onboardingDone)
        }
    }

    @Test fun skippedOnboardingIsNotShownAgain() {
        // Accepting consent before launch skips the terms gate, so the first screen is onboarding.
        ConsentStore.accept(app)
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            rule.onNodeWithText("Skip").performClick()
            waitFor("Welcome back")
            // Rebuilding the activity must not bring onboarding back, which shows the skip was
            // persisted rather than held in the activity.
            s.recreate()
            waitFor("Welcome back")
            rule.onNodeWithText("One tap. Real help.").assertDoesNotExist()
        }
    }

    @Test fun exitClosesTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var activity: MainActivity
            // Captures the activity instance so that isFinishing can be read after the click.
            s.onActivity { activity = it }
            rule.onNodeWithText("Exit").performClick()
            rule.waitForIdle()
            assertTrue(activity.isFinishing)
            // Exit declines the terms: the activity finishes without consent being recorded.
            assertFalse(ConsentStore.isAccepted(app))
        }
    }
}
