/*
 * Shows a fixed, scrolling privacy notice followed by the key points of the terms of use, with a
 * back arrow that calls onBack. Every heading and paragraph goes through Section, so the column
 * holds only string literals and spacers, with no state or data read from elsewhere.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/** Privacy notice and the key points of the terms. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // The bar uses the shared BackNavigationIcon, so back behaviour is whatever onBack does.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy & Your Data", color = textHigh, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        },
        containerColor = bgBlack,
    ) { inner ->
        /**
         * The modifier order matters. The host padding comes before verticalScroll, so bars stay outside
         * the scrolling area. fillMaxSize bounds the viewport so the scroll has a fixed height to scroll
         * within. The 18/10 dp padding sits after the scroll, so it scrolls with the text.
         */
        Column(
            modifier = androidx.compose.ui.Modifier.padding(inner).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 10.dp)
        ) {
            // The header row centres the lock icon vertically against the wrapped title text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Lock, null, tint = sky, modifier = androidx.compose.ui.Modifier.size(22.dp))
                Spacer(androidx.compose.ui.Modifier.width(8.dp))
                Text("Your safety data is handled with care", color = textHigh,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // Space before the first section; each Section adds another 12 dp above its own title.
            Spacer(androidx.compose.ui.Modifier.height(12.dp))

            // All text is literal and the same for every user, so any change to what the app
            // actually collects has to be mirrored here by hand.
            Section("What we collect, and only when you need it",
                "During an active SOS we collect your live location and short audio clips — to send help and preserve evidence. We do not record audio at any other time.")
            Section("Approximate location while the app is in use",
                "While the app is open, we keep a recent approximate location so that if an emergency happens nearby, we can alert you to help — including a prompt to turn on GPS if it's off. We refresh this only while the app is in the foreground and only when you've moved meaningfully; we do NOT track you in the background or keep a continuous movement history.")
            Section("Why we collect it (purpose limitation)",
                "Location is used to show responders where you are and to send your trusted contacts a live link. Audio is captured as a timestamped record of the emergency. That is the only purpose — your data is never sold or used for advertising.")
            Section("Data minimisation",
                "We keep only what a safety response needs: your name, a Guardian ID, contact details you choose to add, and emergency data during an SOS. Nothing more.")
            Section("Who can see your emergency data",
                "During an active SOS: nearby verified responders (to help you) and your chosen emergency contacts (via the live link). When the alert ends, live sharing stops.")
            Section("Your rights",
                "You can view and edit your profile, manage your emergency contacts, and request deletion of your account and data at any time. On account deletion, your records are removed.")
            Section("Security",
                "Access is protected by authenticated login and server-side security rules. Emergency audio/location is processed for the response and not exposed publicly beyond the live link you trigger.")
            Section("Voice Guard (optional)",
                "If you turn on Voice Guard, the microphone listens for your SOS phrase using your phone's speech recognition service (processed on-device where your phone supports it). Guardian never records or stores what it hears - a visible notification always shows while listening, and you can turn it off any time. Audio capture starts only after an SOS actually triggers, exactly like a manual SOS.")
            // Contact details and legal references live inside this literal, so updating them
            // means editing the string itself.
            Section("Your data rights & deletion",
                "You can request access, correction, or complete deletion of your account and data at any time by emailing support@acmesafety.example from your registered email. Withdrawing consent stops all processing; we respond within the timelines required by the DPDP Act 2023.")
            Section("Consent",
                "By using SOS features you consent to this emergency data handling. You are always in control: you choose when to trigger an SOS, and you can end it at any time.")

            // The terms part is a second heading inside the same column, so it scrolls with the
            // notice.
            Spacer(androidx.compose.ui.Modifier.height(14.dp))
            Text("Terms of Use — key points", color = textHigh, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Only 2 dp here because the following Section already adds 12 dp above its title,
            // leaving 14 dp under the heading.
            Spacer(androidx.compose.ui.Modifier.height(2.dp))
            Section("Responders act voluntarily — and lawfully",
                "Responding to any alert is entirely voluntary. Guardian informs you of a nearby emergency; it never instructs or encourages anything unlawful. You must obey ALL laws while responding, including every traffic law under the Motor Vehicles Act, 1988. Any signal jump, speeding, accident, fine, injury, or damage that occurs while you travel to or act at an emergency is your own decision and your sole legal responsibility — ACME SAFETY PRIVATE LIMITED accepts none of it.")
            Section("No vigilantism",
                "Responders must never assault, threaten, confine, or punish anyone. Only the right of private defence under Indian law (Bharatiya Nyaya Sanhita, 2023, ss. 34–44) applies, within its strict limits. Your first action at any scene is to call the police (112). You are a witness and a deterrent — not an enforcer.")
            Section("Guardian is not an emergency service",
                "Guardian supplements — never replaces — police, ambulance, and fire services. Always call 112 first when you can. We cannot guarantee any responder will accept or arrive in time; responders are volunteers, and the service depends on networks, GPS, batteries, and third-party services that can fail. Never rely on Guardian as your only safety measure.")
            Section("False alerts & false reports",
                "A false SOS mobilises real people and may divert help from a real victim. Deliberately false alerts or harassment through the app lead to account termination and may attract criminal liability under Indian law. Community reports that are knowingly false or defamatory are the sole legal responsibility of their author.")
            Section("Liability, indemnity, eligibility & law",
                "To the maximum extent permitted by law, ACME SAFETY PRIVATE LIMITED is not liable for the acts of responders, victims, or third parties, for network/GPS/device failures, or for indirect losses. You indemnify the company against claims arising from your own violations. You must be 18+. Indian law governs; courts at Vijayawada, Andhra Pradesh have exclusive jurisdiction.")

            Spacer(androidx.compose.ui.Modifier.height(8.dp))
            // The closing note is smaller and dimmer to separate it from the sections above.
            Text("This notice reflects the principles of India's Digital Personal Data Protection Act, 2023. A full legal privacy policy accompanies the production release.",
                color = textDim, fontSize = 11.sp)
            // Extra bottom space so the last line can scroll clear of the screen edge.
            Spacer(androidx.compose.ui.Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Section(title: String, body: String) {
    // Section has no container of its own, so these four children land directly in the caller's
    // Column. The spacer gives 12 dp above each title, and called inside a Row they would line up
    // side by side.
    Spacer(androidx.compose.ui.Modifier.height(12.dp))
    Text(title, color = textHigh, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(androidx.compose.ui.Modifier.height(4.dp))
    // The larger lineHeight keeps the long paragraphs readable at 13 sp.
    Text(body, color = textMid, fontSize = 13.sp, lineHeight = 19.sp)
}
