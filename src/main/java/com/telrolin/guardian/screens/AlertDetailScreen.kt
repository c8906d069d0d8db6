/*
 * Shows one SOS alert and offers actions that depend on the viewer's role. AlertDetailScreen loads
 * the alert through AlertDetailViewModel using a saveable shown id, then collects the view model's
 * flows. Once an alert arrives, it uses the signed-in uid and the alert status to pick the
 * controls: accept for bystanders, ResponderActions and backup for responders, and resolve for the
 * victim. Header works out a distance and a status line for the top card. ResponderActions keeps
 * its own draft message and concern choice across recreation.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.safety.SosBus
import com.telrolin.guardian.util.Geo
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AlertDetailViewModel
import com.telrolin.guardian.viewmodel.AuthState

/**
 * The first two kinds fill the first chip row and every later entry goes into the second row, so
 * adding kinds only lengthens the second row.
 */
private val CONCERN_KINDS = listOf("Victim not found", "Unsafe scene", "Suspicious behaviour", "Other")

/** One alert: preview or live alert on a map, evidence playback and the responder's actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertDetailScreen(alertId: String, state: AuthState, onBack: () -> Unit, onHome: () -> Unit = onBack) {
    // viewModel() returns the same instance for this owner, so switching shownId to another alert
    // reuses it and simply calls load again with the new id.
    val vm: AlertDetailViewModel = viewModel()
    // Another nearby alert can be opened in place, so the shown id may differ from the route's.
    var shownId by rememberSaveable(alertId) { mutableStateOf(alertId) }
    // Keyed on shownId, so load runs again only when the shown id changes, for example after the
    // "View" tap on a nearby alert; plain recomposition does not reload.
    LaunchedEffect(shownId) { vm.load(shownId) }
    val alert by vm.alert.collectAsState()
    val evidence by vm.evidence.collectAsState()
    val witness by vm.witnessEvidence.collectAsState()
    val playing by vm.playingIndex.collectAsState()
    val myLoc by vm.myLoc.collectAsState()
    val other by vm.uncoveredOther.collectAsState()
    val message by vm.message.collectAsState()
    val second by vm.secondVictim.collectAsState()
    val me = state.user

    Scaffold(
        containerColor = bgBlack,
        topBar = {
            TopAppBar(
                title = { Text("SOS alert", fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        }
    ) { pad ->
        val a = alert
        // While the alert is null, only the spinner is drawn and the content lambda returns early,
        // so no role checks, map or actions run until the view model emits an alert.
        if (a == null) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = sky)
                    Spacer(Modifier.height(12.dp))
                    Text("Loading alert…", color = textMid)
                }
            }
            return@Scaffold
        }
        // With no signed-in user the uid is empty, and the isNotBlank checks stop that empty uid
        // from matching an empty victimUid or responder entry; such a viewer is treated as a
        // bystander.
        val uid = me?.uid.orEmpty()
        val isVictim = uid.isNotBlank() && a.victimUid == uid
        val isResponder = uid.isNotBlank() && uid in a.responderUids
        // Only these two statuses count as live; any other status, such as "resolved", hides the
        // accept, responder, backup and resolve actions.
        val live = a.status == "active" || a.status == "pending_safe"
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Header(a, myLoc)
            // If this device's location is unknown, the responder position falls back to 0.0, 0.0.
            // liveSecsAgo is the age of the last update in whole seconds, e.g. an updatedAt 90,500
            // ms ago gives 90; it is -1 when updatedAt is 0 or less.
            GuardianGoogleMap(
                victimLat = a.lat, victimLng = a.lng, victimName = a.victimName,
                respLat = myLoc?.first ?: 0.0, respLng = myLoc?.second ?: 0.0,
                moving = a.moving, radiusKm = a.currentRadiusKm, mv = a.mv ?: emptyMap(),
                liveSecsAgo = if (a.updatedAt > 0) (System.currentTimeMillis() - a.updatedAt) / 1000 else -1,
            )
            message?.let { msg ->
                GCard {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, color = textHigh, modifier = Modifier.weight(1f))
                        TextButton(onClick = vm::clearMessage) { Text("OK", color = sky) }
                    }
                }
            }
            // secondVictim holds the other alert paired with its distance in meters, which is
            // destructured here and shown as "~N m away".
            second?.let { (s, meters) ->
                GCard {
                    Column(Modifier.padding(14.dp)) {
                        Text("Second victim nearby", color = gold, fontWeight = FontWeight.Bold)
                        Text("${s.victimName.ifBlank { "Another person" }} also needs help, ~$meters m away.", color = textMid)
                        Spacer(Modifier.height(8.dp))
                        PrimaryButton("Respond to both", false) { vm.acceptSecond(me) }
                        Spacer(Modifier.height(6.dp))
                        GhostButton("Not now", vm::dismissSecondVictim, Modifier.fillMaxWidth())
                    }
                }
            }
            if (live && !isVictim && !isResponder) {
                // accepting is remembered inside this branch, so it resets whenever the branch
                // leaves composition; it keeps the button disabled until accept's completion
                // callback clears it.
                var accepting by remember { mutableStateOf(false) }
                PrimaryButton("Accept — I'll help", accepting) {
                    accepting = true
                    vm.accept(shownId, me) { accepting = false }
                }
            }
            if (isResponder && live) ResponderActions(vm, shownId, me)
            // The responder's own SOS, linked to this alert: home raises it as responder_backup.
            if (isResponder && live) GhostButton("Request backup", { SosBus.requestBackup(shownId); onHome() }, Modifier.fillMaxWidth())
            // Resolving from this screen passes only the alert id, with no PIN step.
            if (isVictim && live) PrimaryButton("Resolve — I'm safe", false) { vm.resolve(shownId) }
            if (evidence.isNotEmpty() || witness.isNotEmpty()) {
                GCard {
                    Column(Modifier.padding(14.dp)) {
                        Text("Evidence · ${evidence.size} audio clip(s)" +
                            if (witness.isNotEmpty()) " · ${witness.size} witness clip(s)" else "",
                            color = textHigh, fontWeight = FontWeight.Bold)
                        // playing is a zero-based index, and a negative value means nothing is
                        // playing; index 0 of 3 shows "Playing clip 1 of 3". The total counts only
                        // the victim's evidence, not witness clips.
                        if (playing >= 0) Text("Playing clip ${playing + 1} of ${evidence.size}", color = ok, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GhostButton("Play all", vm::playAll, Modifier.weight(1f))
                            GhostButton("Latest", vm::playLatest, Modifier.weight(1f))
                            GhostButton("Stop", vm::stop, Modifier.weight(1f))
                        }
                    }
                }
            }
            // The card appears only if at least one responder map has a name, but then every entry
            // is listed, with unnamed ones shown as "Responder". A message that is missing or not
            // a String is treated as empty.
            if (a.responders.any { it["name"] != null }) {
                GCard {
                    Column(Modifier.padding(14.dp)) {
                        Text("Responders", color = textHigh, fontWeight = FontWeight.Bold)
                        a.responders.forEach { r ->
                            val msg = (r["message"] as? String).orEmpty()
                            Text("• ${r["name"] ?: "Responder"}" + if (msg.isNotBlank()) ": “$msg”" else "", color = textMid)
                        }
                    }
                }
            }
            other?.let { o ->
                GCard {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${o.victimName.ifBlank { "Someone" }} nearby has no responders yet" +
                            if (o.distanceKm >= 0) " (${Geo.prettyDistance(o.distanceKm)})" else "",
                            color = gold, modifier = Modifier.weight(1f))
                        // Changing shownId swaps the shown alert in place without navigating.
                        // Because rememberSaveable is keyed on alertId, the swap survives
                        // recreation but resets when the route's id changes.
                        TextButton(onClick = { shownId = o.alertId }) { Text("View", color = sky) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Header(a: SosAlert, myLoc: Pair<Double, Double>?) {
    // Prefers the alert's own distanceKm when it is non-negative. Otherwise it computes the
    // distance from this device's location, unless the alert sits at exactly 0,0, which counts as
    // unknown. For example, distanceKm -1 with a known location and lat 12.3 gives a computed
    // value, while -1.0 hides the distance text.
    val km = when {
        a.distanceKm >= 0 -> a.distanceKm
        myLoc != null && (a.lat != 0.0 || a.lng != 0.0) -> Geo.distanceKm(myLoc.first, myLoc.second, a.lat, a.lng)
        else -> -1.0
    }
    GCard {
        Column(Modifier.padding(16.dp)) {
            if (a.alertType == "responder_backup") {
                Text("⚠ RESPONDER NEEDS HELP", color = gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Text(a.victimName.ifBlank { "Someone nearby" }, color = textHigh, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            val status = when (a.status) {
                "active" -> "ACTIVE — needs help"
                "pending_safe" -> "Confirmed safe at scene — waiting for the victim"
                "resolved" -> "Resolved"
                else -> a.status
            }
            // Only "active" is shown in red; every other status, including an unknown one shown as
            // its raw string, uses the ok colour.
            Text(status, color = if (a.status == "active") sosRed else ok, fontWeight = FontWeight.SemiBold)
            // The clip count is the larger of segmentsCount and the segments list size, e.g. a
            // count of 3 with 5 list entries shows 5.
            Text(
                (if (km >= 0) Geo.prettyDistance(km) + " away · " else "") +
                    "${a.responders.size} responding · ${maxOf(a.segmentsCount, a.segments.size.toLong())} audio clip(s)",
                color = textMid
            )
        }
    }
}

@Composable
private fun ResponderActions(vm: AlertDetailViewModel, alertId: String, me: com.telrolin.guardian.model.User?) {
    // rememberSaveable keeps the draft reassurance, the chosen concern and its details across
    // configuration changes.
    var message by rememberSaveable { mutableStateOf("") }
    var concernKind by rememberSaveable { mutableStateOf<String?>(null) }
    var concernDetails by rememberSaveable { mutableStateOf("") }
    PrimaryButton("Confirm safe at scene", false) { vm.confirmSafe(alertId, me) }
    GCard {
        Column(Modifier.padding(14.dp)) {
            Text("Reassure the victim", color = textHigh, fontWeight = FontWeight.Bold)
            // Each edit keeps only the first 240 characters, so pasted text that is longer is
            // truncated rather than rejected.
            GField(message, { message = it.take(240) }, "Message, e.g. I'm 2 minutes away")
            Spacer(Modifier.height(8.dp))
            GhostButton("Send message", {
                // Blank input is ignored. The sent text is trimmed, and the field is cleared
                // immediately without waiting for the send to finish.
                if (message.isNotBlank()) { vm.sendReassurance(alertId, me, message.trim()); message = "" }
            }, Modifier.fillMaxWidth())
        }
    }
    GCard {
        Column(Modifier.padding(14.dp)) {
            Text("Report a concern", color = textHigh, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CONCERN_KINDS.take(2).forEach { k -> FilterChip(concernKind == k, { concernKind = k }, { Text(k, fontSize = 11.sp) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CONCERN_KINDS.drop(2).forEach { k -> FilterChip(concernKind == k, { concernKind = k }, { Text(k, fontSize = 11.sp) }) }
            }
            GField(concernDetails, { concernDetails = it }, "Details (optional)")
            Spacer(Modifier.height(8.dp))
            GhostButton("Send report", {
                // Sending does nothing until a kind is chosen. The details may be empty and are
                // sent untrimmed, and both the kind and the details reset after sending.
                concernKind?.let { vm.reportResponderConcern(alertId, me, it, concernDetails); concernKind = null; concernDetails = "" }
            }, Modifier.fillMaxWidth())
        }
    }
    Box(Modifier.fillMaxWidth().background(sosRed.copy(alpha = .12f), RoundedCornerShape(12.dp))) {
        // Withdrawing has no confirmation step; a single tap calls withdraw.
        TextButton(onClick = { vm.withdraw(alertId, me) }, modifier = Modifier.fillMaxWidth()) {
            Text("Withdraw from this alert", color = sosRed)
        }
    }
}
