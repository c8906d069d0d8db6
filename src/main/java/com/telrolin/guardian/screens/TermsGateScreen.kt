/*
 * Renders a full-screen consent gate: a scrolling stack of titled bullet cards above a fixed bar
 * with Accept and Exit buttons. The only state held here is the scroll position from
 * rememberScrollState; acceptance is not stored, and the screen only invokes onAccept or onExit,
 * so navigation and any record of consent are the caller's job. TermsGateScreen lays out the body
 * in the order it calls TermsSection, and each call adds its own spacing, title and card. All text
 * is hard-coded here, so changing the notice means editing these string lists.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/**
 * Consent notice shown before the app can be used: a plain-language summary of the
 * data processing under India's DPDP Act 2023. The user either accepts or exits.
 */
@Composable
fun TermsGateScreen(
    onAccept: () -> Unit,
    onExit: () -> Unit
) {
    // The background and the 20dp side padding on this outer column apply to both the scrolling
    // body and the pinned action bar, so they share the same margins. The body column below uses
    // weight(1f). Compose measures it after the unweighted action column and gives it all the
    // height that remains. verticalScroll then lets the content overflow that height without
    // pushing the buttons off screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBlack)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Scrollable body
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This top gap sits inside the scroll area, so it scrolls away with the content
            // instead of acting as a fixed offset above it.
            Spacer(Modifier.height(28.dp))
            Text(
                text = "Before you continue",
                color = textHigh, fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
            Text(
                text = "Terms of Use & Privacy — Acmevale Guardian",
                color = sky, fontSize = 13.sp
            )

            Spacer(Modifier.height(14.dp))
            // lineHeight is set explicitly (19sp for 13sp text) to loosen the long intro
            // paragraph; the section items below use a tighter 17sp.
            Text(
                text = "Guardian is a safety app. To send help when you need it, we process some of your data. Here is exactly what, why, and your rights — in plain words, as required by India's Digital Personal Data Protection (DPDP) Act, 2023. Your consent is the legal basis for this processing.",
                color = textMid, fontSize = 13.sp, lineHeight = 19.sp
            )

            // Every TermsSection call begins with its own 14dp spacer, so no spacers are needed
            // between calls. Sections appear in exactly the order of these calls, and each list's
            // order is its bullet order.
            TermsSection("What we collect", listOf(
                "Your name, email and Guardian ID when you register.",
                "Your live location and short audio clips ONLY during an active SOS or Witness Mode — to send help and preserve evidence.",
                "A recent approximate location while the app is open, refreshed only when you move meaningfully — so nearby alerts can reach you. We do NOT track you in the background or keep a movement history.",
                "Emergency contacts and saved places that you choose to add.",
                "Community reports you choose to file (unsafe places, safety concerns)."
            ))

            TermsSection("Why we collect it (purpose limitation)", listOf(
                "To alert nearby verified responders and your trusted contacts during an emergency.",
                "To show responders where to reach you, live, during YOUR SOS.",
                "To preserve time-stamped evidence you may share with police.",
                "To warn you near community-reported unsafe areas (advisory only).",
                "We do not sell your data. We do not use it for advertising."
            ))

            TermsSection("Who can see what", listOf(
                "During your SOS: nearby verified responders see your FIRST name and live location; your trusted contacts get an SMS with a map link.",
                "Community reports are shown to others WITHOUT your identity.",
                "Admins can see safety reports you file, to act on them.",
                "Nobody can close your SOS except you (or an admin)."
            ))

            TermsSection("Your rights (DPDP Act 2023)", listOf(
                "Access and correction: see and fix your data in Profile.",
                "Erasure: request account & data deletion any time — email support@acmevale.example.",
                "Withdraw consent: stop using the app and request deletion; processing stops.",
                "Grievance: write to support@acmevale.example; we respond as the Act requires."
            ))

            TermsSection("Your responsibilities", listOf(
                "Use SOS only for genuine emergencies — misuse alarms real people.",
                "Community reports must be truthful; false reports may be removed and accounts restricted.",
                "Responding to an alert is voluntary; prioritise your own safety and call 112 for police."
            ))

            // The emoji in this title is part of the plain string. TermsSection gives it no
            // special handling and renders it with the same bold 15sp style as the other titles.
            TermsSection("⚖️ Responders: your legal responsibility", listOf(
                "Responding to an alert is ENTIRELY VOLUNTARY. Guardian informs you of a nearby emergency — it never instructs, requires, or encourages you to do anything unlawful to reach it.",
                "You must obey ALL applicable laws while responding, including every traffic law under the Motor Vehicles Act, 1988. Jumping a signal, speeding, wrong-side driving, or any other violation is YOUR OWN decision and YOUR SOLE responsibility.",
                "Any fine, penalty, accident, injury (to you or anyone else), or property damage that occurs while you travel to or act at an emergency is solely yours. ACMEVALE PRIVATE LIMITED accepts no responsibility for how you choose to respond.",
                "Use of force: you must NOT assault, threaten, confine, or punish anyone. Only the right of private defence as defined by Indian law (Bharatiya Nyaya Sanhita, 2023, ss. 34–44) applies, within its strict limits. Guardian is not a licence for vigilantism.",
                "Your first and best action on reaching any scene is to call the police (112). You are a witness and a deterrent — not an enforcer.",
                "Responders are not assumed to have medical training. Give first aid only within your competence; India's Good Samaritan protections cover good-faith assistance to victims, not violations committed en route."
            ))

            TermsSection("⚠️ Guardian is NOT an emergency service", listOf(
                "Guardian supplements — never replaces — the police, ambulance, and fire services. In ANY emergency, call 112 first whenever you can.",
                "We cannot guarantee that any responder will accept, arrive, or arrive in time. Responders are volunteers; coverage depends on who is nearby with the app installed.",
                "The service depends on mobile networks, GPS accuracy, device battery, and third-party services (Google/Firebase), all of which can fail. Never rely on Guardian as your only safety measure."
            ))

            TermsSection("Recording during an SOS (consent)", listOf(
                "When YOU trigger an SOS (button, voice, timer, or ring), you consent to the capture of your live location and short audio clips from your phone, and to their sharing with nearby responders, your emergency contacts, and, where lawful, police.",
                "Audio may incidentally capture the voices of people around you; it is collected in the context of an emergency, solely for your safety and as potential lawful evidence, and is never used for any other purpose.",
                "Evidence is tamper-protected: no user, including you, can edit or delete uploaded clips from the app (deletion requests go through support@acmevale.example under the DPDP Act)."
            ))

            TermsSection("Misuse & false alerts", listOf(
                "A false SOS mobilises real people and may divert help from a real victim. Deliberately false alerts, prank alerts, or using Guardian to harass anyone may lead to immediate account termination and can attract criminal liability under Indian law (including provisions of the Bharatiya Nyaya Sanhita, 2023, on false information and public nuisance).",
                "Community reports that are knowingly false or defamatory are your sole legal responsibility as their author. Admin review is a best-effort safety filter, not an endorsement of any report's accuracy."
            ))

            TermsSection("Liability & indemnity", listOf(
                "To the maximum extent permitted by law, ACMEVALE PRIVATE LIMITED is not liable for the acts or omissions of responders, victims, or any third party; for failure of networks, GPS, devices, or third-party services; or for any indirect or consequential loss arising from use of the app.",
                "You agree to indemnify ACMEVALE PRIVATE LIMITED against claims arising from YOUR violation of law or of these terms while using Guardian.",
                "Nothing in these terms excludes liability that cannot be excluded under Indian law."
            ))

            TermsSection("Eligibility & governing law", listOf(
                "You must be 18 years or older to use Guardian.",
                "These terms are governed by the laws of India; courts at Vijayawada, Andhra Pradesh have exclusive jurisdiction.",
                "We may update these terms; material changes will be shown to you for fresh acceptance before continued use."
            ))

            // This spacer and the one after the closing note add 8dp above and 12dp below the
            // note. That gives a margin at the end of the scroll area, before the action bar's own
            // 14dp vertical padding.
            Spacer(Modifier.height(8.dp))
            Text(
                text = "The full policy is always available in Profile > Privacy. By tapping Accept, you confirm you have read this notice and consent to the processing described above.",
                color = textMid, fontSize = 12.sp, lineHeight = 17.sp
            )
            // Without this trailing gap, the last line of the note would sit flush against the
            // bottom edge of the scroll viewport when fully scrolled.
            Spacer(Modifier.height(12.dp))
        }

        // Pinned actions
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp)
        ) {
            // Accept is enabled from the first frame and does not depend on scroll position.
            // Tapping it only forwards to onAccept. The 52dp height and full width make it the
            // dominant action in the bar.
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = blueElectric)
            ) {
                Text("Accept", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // Exit is centred with align, which is available because this is inside a ColumnScope.
            // Like Accept, it only calls its callback, so what exiting means is decided by the
            // caller.
            TextButton(
                onClick = onExit,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                Text("Exit", color = textMid)
            }
        }
    }
}

/**
 * Emits three siblings (spacer, title, card) straight into the caller's layout instead of wrapping
 * them in a container. It therefore stacks vertically only because it is called inside a Column,
 * here the scrolling body.
 */
@Composable
private fun TermsSection(title: String, items: List<String>) {
    // The leading 14dp spacer separates consecutive sections and also separates the first section
    // from the intro paragraph above it.
    Spacer(Modifier.height(14.dp))
    Text(title, color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    // Modifier order matters here. The background is applied before padding, so the rounded
    // surface1 fill covers the 12dp inner padding and the text sits inset inside the card.
    // Swapping the two would draw the fill only behind the text area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(surface1, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // One Row is emitted per string. An empty list still produces the card, showing just its
        // padding, about 24dp tall. Duplicate strings are shown twice.
        for (t in items) {
            // Each row gets 3dp above and below, so adjacent bullets end up 6dp apart, and the
            // first and last bullets sit 3dp inside the card padding.
            Row(modifier = Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                // The bullet and the item text share a Top-aligned Row, so the bullet lines up
                // with the first line when an item wraps. The Row measures the bullet first, then
                // hands the remaining width to the item text, which wraps inside it.
                Text("•  ", color = sky, fontSize = 13.sp)
                // Item text is 12.5sp with a 17sp line height. That is slightly smaller than the
                // 13sp bullet glyph beside it and the 13sp intro paragraph.
                Text(t,
                    color = textMid, fontSize = 12.5.sp, lineHeight = 17.sp
                )
            }
        }
    }
}
