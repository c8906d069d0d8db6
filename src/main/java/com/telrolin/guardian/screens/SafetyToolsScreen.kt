/*
 * Builds the safety tools screen: a scrolling column of cards plus four dialogs (fake call, Voice
 * Guard disclosure, safety report and mark-a-place) that appear over it when their flags are set.
 * Timer, fake call and message state come from a SafetyViewModel scoped to the activity, collected
 * as Compose state. All form input lives in remembered states in SafetyToolsScreen, and the form
 * composables only read and write them. Submissions and address searches run in coroutines from
 * the composition's scope and call the repositories in ServiceLocator. On first composition the
 * timer's SOS callback must be wired before a persisted timer is resumed.
 */
package com.telrolin.guardian.screens

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.rememberCameraPositionState
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.model.ReportedPlace
import com.telrolin.guardian.safety.TimerState
import com.telrolin.guardian.safety.VoiceGuard
import com.telrolin.guardian.safety.WitnessService
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.SafetyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Safety tools: safe-arrival timer, "I'm safe" check-in, fake call, Witness Mode, Voice Guard,
 * reporting a safety concern and sharing a place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyToolsScreen(onBack: () -> Unit, onTriggerSos: () -> Unit, onOpenRecordings: () -> Unit) {
    // Taken from the activity, so a running timer outlives this screen and fires wherever the user is.
    val vm: SafetyViewModel = viewModel(LocalContext.current as ComponentActivity)
    // Used for settings, the location lookup, the geocoder and starting or pausing Voice Guard.
    val context = LocalContext.current
    // Tied to this composition, so report, place and search coroutines launched from it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Kept as a State rather than delegated, so its value is read inside TimerCardContent and each
    // tick recomposes that reader, not this whole screen.
    val timerState = vm.timerState.collectAsState()
    val call by vm.fakeCallState.collectAsState()
    val message by vm.message.collectAsState()
    // Remembered once per composition; the Voice Guard switch writes voiceGuardEnabled through it,
    // and the fake-call field shows fakeCallerName from it.
    val settings = remember { ServiceLocator.settings(context) }

    // An expired timer (or SEND SOS NOW) raises the SOS through the caller; a timer armed before
    // the screen was left is picked up again.
    LaunchedEffect(vm) {
        // Assigned before resuming, so a timer restored by the next call already has the callback
        // it needs when it expires.
        vm.onTimerExpireSos = onTriggerSos
        vm.resumePersistedTimer()
    }
    LaunchedEffect(message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
        // message cleared; a new message restarts this effect and cancels the snackbar still
        // showing.
        message?.let { snackbar.showSnackbar(it, withDismissAction = true); vm.clearMessage() }
    }

    // Empty until the user types, and passed unchanged to scheduleFakeCall.
    var caller by remember { mutableStateOf("") }
    // Read from WitnessService.on only on first composition; after that only this screen's switch
    // changes it.
    var witnessOn by remember { mutableStateOf(WitnessService.on) }
    val showDisclosure = remember { mutableStateOf(false) }
    // Seeded from the stored setting; it only turns true once the disclosure dialog is accepted.
    val voiceGuardOn = remember { mutableStateOf(settings.voiceGuardEnabled) }

    // Safety-concern report.
    val situations = listOf("Harassment", "Stalking", "Unsafe responder", "Suspicious activity", "Others")
    val situation = remember { mutableStateOf("") }
    val whenText = remember { mutableStateOf("") }
    val whereText = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    // Recomputed on every recomposition; when true, Submit needs non-blank details and the details
    // label says "required".
    val isOthers = situation.value == "Others"
    val showReport = remember { mutableStateOf(false) }
    // Set only after fileSafetyReport returns without throwing.
    val reportSent = remember { mutableStateOf(false) }
    // Closes the report form.
    val hideReport = {
        showReport.value = false
    }

    // Shared place; all of its form state lives here.
    val reporting = remember { mutableStateOf(false) }
    val reportingOn = {
        reporting.value = true
    }
    val reportingOff = {
        reporting.value = false
    }
    val useSearchState = remember { mutableStateOf(false) }
    // Together with chosenLngState, 0.0 means nothing picked yet; in search mode Submit is gated
    // on chosenLabelState, not on these coordinates.
    val chosenLatState = remember { mutableStateOf(0.0) }
    val chosenLngState = remember { mutableStateOf(0.0) }
    val chosenLabelState = remember { mutableStateOf("") }
    val searchQueryState = remember { mutableStateOf("") }
    val searchingState = remember { mutableStateOf(false) }
    val searchErrorState = remember { mutableStateOf("") }
    // Holds at most five matches, written by runSearch.
    val resultsState = remember { mutableStateOf<List<Address>>(emptyList()) }
    val pnameState = remember { mutableStateOf("") }
    val preasonState = remember { mutableStateOf("") }
    val pnoteState = remember { mutableStateOf("") }
    // Metres as typed text; the default "500" becomes 0.5 km on submit.
    val pradiusState = remember { mutableStateOf("500") }
    // In pin mode the pin is the centre of the map, which starts at the current location.
    val camera = rememberCameraPositionState()
    // Re-runs each time the dialog opens; if current() yields null, the camera keeps its previous
    // position.
    LaunchedEffect(reporting.value) {
        if (reporting.value) LocationProvider(context).current()?.let {
            // LocationProvider returns latitude as first and longitude as second; zoom 15 shows a
            // few streets around the user.
            camera.position = CameraPosition.fromLatLngZoom(LatLng(it.first, it.second), 15f)
        }
    }

    Scaffold(
        containerColor = bgBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Safety tools", color = textHigh, fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The timer body is split out so its per-second updates stay inside TimerCardContent.
            GCard {
                Column(Modifier.padding(16.dp)) {
                    CardTitle("Safe-arrival timer", "If you don't mark yourself safe in time, an SOS is sent.")
                    TimerCardContent(timerState, vm)
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    CardTitle("Check-in", "Text your emergency contacts that you're safe, with a map link.")
                    PrimaryButton("Send “I'm safe”", false) { vm.sendCheckIn() }
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    CardTitle("Fake call", "Your phone rings with a call you can take to leave a situation.")
                    GField(caller, { caller = it }, "Caller (blank: ${settings.fakeCallerName})")
                    Spacer(Modifier.height(8.dp))
                    // While a call is scheduled the delay buttons are replaced by Cancel, so only
                    // one call can be pending from this card.
                    if (call.scheduled) {
                        Text("${call.caller} will call shortly…", color = sky, fontSize = 13.sp)
                        TextButton(onClick = { vm.cancelFakeCall() }) { Text("Cancel call") }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each pair is seconds before the call and its button label, so 60
                            // shows as "In 1 min".
                            listOf(10 to "In 10 s", 30 to "In 30 s", 60 to "In 1 min").forEach { (s, label) ->
                                OutlinedButton(onClick = { vm.scheduleFakeCall(s, caller) },
                                    modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                                    border = BorderStroke(1.dp, lineGlow)) { Text(label, color = sky, fontSize = 12.sp) }
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Repeat:", color = textMid, fontSize = 12.sp)
                        // 0 means no repeat; the option equal to call.repeatMinutes is drawn in
                        // the ok colour.
                        listOf(0 to "Off", 5 to "5 min", 15 to "15 min").forEach { (m, label) ->
                            TextButton(onClick = { vm.setFakeCallRepeat(m) }) {
                                Text(label, color = if (call.repeatMinutes == m) ok else textMid, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            CardTitle("Witness Mode", "Records audio privately on this phone; sealed as evidence if you send an SOS.")
                        }
                        // Local state flips first so the switch moves at once, whatever setWitness
                        // does afterwards.
                        Switch(checked = witnessOn, onCheckedChange = { witnessOn = it; vm.setWitness(it) })
                    }
                    TextButton(onClick = onOpenRecordings) { Text("My Recordings", color = sky) }
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            CardTitle("Voice Guard", "Say “${VoiceGuard.PHRASE}” to send an SOS.")
                        }
                        // Turning it on asks first; turning it off stops the listening service.
                        Switch(checked = voiceGuardOn.value, onCheckedChange = { on ->
                            if (on) showDisclosure.value = true
                            else {
                                // Turning off persists the flag and pauses the service straight
                                // away; turning on only opens the disclosure and leaves the switch
                                // off until it is accepted.
                                voiceGuardOn.value = false
                                settings.voiceGuardEnabled = false
                                VoiceGuard.pauseIfRunning(context)
                            }
                        })
                    }
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    CardTitle("Report a safety concern", "About a responder, a user or something that happened.")
                    // Shows a confirmation once the report was sent, otherwise the button that
                    // opens the report form.
                    // Once reportSent is true the button is no longer shown, so this card cannot reopen the
                    // form for another report.
                    if (reportSent.value) {
                        Text(
                            text = "Thank you. Your report was filed and will be reviewed.",
                            fontSize = 13.sp,
                            color = ok,
                        )
                    } else {
                        // Wrapping the handler in remember keeps the same lambda instance across
                        // recompositions.
                        OutlinedButton(
                            onClick = remember {
                                {
                                    showReport.value = true
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, lineGlow),
                            content = { Text("Write a report", color = sky) },
                        )
                    }
                }
            }
            GCard {
                Column(Modifier.padding(16.dp)) {
                    CardTitle("Share a place", "Warn others about a place that felt unsafe.")
                    // The form states live outside the dialog, so entries from an earlier opening
                    // are still there when it opens again.
                    OutlinedButton(onClick = reportingOn, modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, lineGlow)) {
                        Text("Mark a place", color = sky)
                    }
                }
            }
        }
    }

    // The fake call: it can only be answered, declined or hung up.
    if (call.ringing || call.inCall) {
        // Stays up while the call rings or is in progress; the confirm button switches from Answer
        // to Hang up, and Decline appears only while ringing.
        AlertDialog(
            // An action that does nothing.
            onDismissRequest = {
            },
            containerColor = surface1,
            title = { Text(call.caller, color = textHigh, fontWeight = FontWeight.Bold) },
            text = { Text(if (call.ringing) "Incoming call…" else "On call", color = textMid) },
            confirmButton = {
                if (call.ringing) TextButton(onClick = { vm.answerFakeCall() }) { Text("Answer", color = ok) }
                else TextButton(onClick = { vm.hangUpFakeCall() }) { Text("Hang up", color = sosRed) }
            },
            dismissButton = {
                if (call.ringing) TextButton(onClick = { vm.declineFakeCall() }) { Text("Decline", color = sosRed) }
            },
        )
    }

    // Voice Guard only starts from this dialog's confirm button; dismissing it or pressing Not now
    // leaves the switch and setting off.
    if (showDisclosure.value) {
        AlertDialog(
            onDismissRequest = { showDisclosure.value = false },
            containerColor = surface1,
            title = { Text("Turn on Voice Guard?", color = textHigh) },
            text = {
                Text("Voice Guard uses the microphone and your phone's speech recognition to listen for " +
                    "“${VoiceGuard.PHRASE}”. When it hears it, an SOS starts. Nothing it hears is recorded " +
                    "or stored; a notification shows while it listens, and you can turn it off here any time.",
                    color = textMid)
            },
            // Accepting the disclosure starts Voice Guard.
            confirmButton = {
                TextButton(onClick = {
                    showDisclosure.value = false
                    voiceGuardOn.value = true
                    settings.voiceGuardEnabled = true
                    VoiceGuard.start(context)
                }, content = { Text("Turn on", color = ok) })
            },
            dismissButton = {
                TextButton(onClick = remember {
                    {
                        // Only hides the dialog, so the switch stays off and the setting is
                        // unchanged.
                        showDisclosure.value = false
                    }
                }, content = { Text("Not now") })
            },
        )
    }

    if (showReport.value) {
        // Submit is enabled once a situation is chosen, and for "Others" only when details are
        // non-blank.
        AlertDialog(
            onDismissRequest = hideReport,
            containerColor = surface1,
            title = { Text("Safety concern", color = textHigh) },
            text = { SafetyReportFormContent(situations, situation, whenText, whereText, details, isOthers) },
            // Files the safety report, marks it as sent on success and closes the form
            // either way.
            confirmButton = {
                TextButton(enabled = situation.value.isNotBlank() && !(isOthers && details.value.isBlank()), onClick = {
                    scope.launch {
                        // With no signed-in user nothing is sent and the form stays open with its
                        // input.
                        val me = ServiceLocator.authRepo.currentUser ?: return@launch
                        try {
                            // Text fields are trimmed; a blank "where" is sent as "(not
                            // specified)" and a missing email as an empty string.
                            ServiceLocator.sosRepo.fileSafetyReport(
                                reporterUid = me.uid,
                                reporterEmail = me.email ?: "",
                                situation = situation.value,
                                whenText = whenText.value.trim(),
                                whereText = whereText.value.trim().ifBlank { "(not specified)" },
                                details = details.value.trim(),
                            )
                        } catch (e: Exception) {
                            // On failure the form closes without setting reportSent, so the card
                            // still offers "Write a report".
                            showReport.value = false
                            return@launch
                        }
                        // Set before closing, so the card shows the thank-you text instead of the
                        // button.
                        reportSent.value = true
                        showReport.value = false
                    }
                }) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = hideReport) { Text("Cancel") } },
        )
    }

    // Pin mode takes the location from the map centre; search mode takes it from a clicked
    // geocoder result.
    if (reporting.value) {
        AlertDialog(
            onDismissRequest = reportingOff,
            containerColor = surface1,
            title = { Text("Mark an unsafe place", color = textHigh) },
            /** The "share a place" form; all of its state is owned by the caller. */
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Delegates are declared inside the dialog's text lambda, so their reads
                    // recompose the dialog body rather than the whole screen.
                    var useSearch by useSearchState
                    var chosenLat by chosenLatState
                    var chosenLng by chosenLngState
                    var chosenLabel by chosenLabelState
                    var searchQuery by searchQueryState
                    val searching by searchingState
                    val searchError by searchErrorState
                    val results by resultsState

                    Column {
                        Text("Others within the radius get an awareness note — this never triggers an alarm.", color = textMid, fontSize = 12.5.sp)
                        Spacer(Modifier.height(10.dp))

                        Row {
                            // Switching to pin mode clears any picked result, so returning to
                            // search needs a new pick before Submit enables.
                            OutlinedButton(onClick = {
                                useSearch = false
                                chosenLat = 0.0; chosenLng = 0.0; chosenLabel = ""
                            }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (!useSearch) sky else lineSoft)) { Text("Pin on map", color = if (!useSearch) sky else textMid) }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(onClick = { useSearch = true }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (useSearch) sky else lineSoft)) { Text("Search", color = if (useSearch) sky else textMid) }
                        }

                        if (useSearch) {
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.weight(1f), label = { Text("Search address") }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))
                                Spacer(Modifier.width(6.dp))
                                // Disabled while a search runs, so at most one geocoder request is
                                // started from here at a time.
                                TextButton(onClick = { runSearch(scope, searchQueryState, searchingState, searchErrorState, resultsState, context) }, enabled = !searching) { Text(if (searching) "Searching…" else "Search") }
                            }
                            if (searchError.isNotBlank()) Text(searchError, color = gold, fontSize = 11.5.sp)
                            results.forEach { address ->
                                val label = (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }.take(90)
                                val sel = chosenLabel == label
                                Text("• $label", color = if (sel) ok else sky, fontSize = 12.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { chosenLat = address.latitude; chosenLng = address.longitude; chosenLabel = label }.padding(vertical = 4.dp))
                            }
                            if (chosenLabel.isNotBlank()) Text("Selected: $chosenLabel", color = ok, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                        } else {
                            Spacer(Modifier.height(8.dp))
                            // Shares the camera state with the location effect; on submit the pin
                            // is read from camera.position.target.
                            GoogleMap(Modifier.fillMaxWidth().height(160.dp), cameraPositionState = camera)
                            Text("The pin is the centre of the map: move the map to place it.", color = textMid, fontSize = 11.5.sp)
                        }

                        Spacer(Modifier.height(6.dp))
                        var pname by pnameState
                        OutlinedTextField(value = pname, onValueChange = { pname = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Place name") }, singleLine = true, shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))

                        // Reason — shown to others in the safety advisory.
                        Spacer(Modifier.height(10.dp))
                        var preason by preasonState
                        var pnote by pnoteState
                        Text("What happened there?", color = textHigh, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // Lays reasons out two per row; five reasons give rows of 2, 2 and 1.
                        ReportedPlace.REASONS.chunked(2).forEach { rowReasons ->
                            Row(Modifier.fillMaxWidth()) {
                                rowReasons.forEach { reason ->
                                    val sel = preason == reason
                                    OutlinedButton(onClick = { preason = reason }, modifier = Modifier.weight(1f).padding(end = 6.dp, bottom = 6.dp),
                                        shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (sel) sky else lineSoft),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text(reason, color = if (sel) sky else textMid) }
                                }
                                // A lone last reason gets an empty half so its button keeps the
                                // same width as the others.
                                if (rowReasons.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        // The note becomes required only if ReportedPlace.REASONS has an entry
                        // spelled exactly "Other".
                        val otherChosen = preason == "Other"
                        OutlinedTextField(value = pnote, onValueChange = { pnote = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (otherChosen) "Describe what happened (required)" else "Details (optional)") },
                            minLines = 2, shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky,
                                focusedBorderColor = if (otherChosen && pnote.isBlank()) gold else lineGlow,
                                unfocusedBorderColor = if (otherChosen && pnote.isBlank()) gold else lineSoft))
                        // Submit also stays disabled in this case; these hints explain why.
                        if (preason.isBlank()) Text("Pick what happened — it's shown to others in the safety advisory.", color = gold, fontSize = 11.sp)
                        if (otherChosen && pnote.isBlank()) Text("For “Other”, a short description is required.", color = gold, fontSize = 11.sp)

                        Spacer(Modifier.height(6.dp))
                        Text("Your report goes to the Northstar safety team for review before it appears to other users.", color = textMid, fontSize = 11.sp)

                        Spacer(Modifier.height(8.dp))
                        // Free text with no number keyboard; it is parsed only on submit.
                        var pradius by pradiusState
                        OutlinedTextField(value = pradius, onValueChange = { pradius = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Radius (m)") }, singleLine = true, shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))
                    }
                }
            },
            // The report is stored pending until the safety team approves it.
            confirmButton = {
                val otherMissing = preasonState.value == "Other" && pnoteState.value.isBlank()
                TextButton(enabled = preasonState.value.isNotBlank() && !otherMissing &&
                    (!useSearchState.value || chosenLabelState.value.isNotBlank()), onClick = {
                    val pin = camera.position.target
                    scope.launch {
                        // The pin was captured when Submit was tapped, so moving the map during
                        // the write does not change the stored location.
                        try {
                            // Radius example: "500" becomes 0.5 km and unparsable text becomes
                            // 0.0; a missing user id is stored as an empty string.
                            ServiceLocator.sosRepo.addReportedPlace(ReportedPlace(
                                name = pnameState.value.trim(), reason = preasonState.value, note = pnoteState.value.trim(),
                                lat = if (useSearchState.value) chosenLatState.value else pin.latitude,
                                lng = if (useSearchState.value) chosenLngState.value else pin.longitude,
                                // The form takes metres; places keep their radius in km.
                                radiusKm = (pradiusState.value.toDoubleOrNull() ?: 0.0) / 1000.0,
                                reporterUid = ServiceLocator.authRepo.uid ?: "",
                            ))
                            // Closes only after a successful write; on failure the dialog stays
                            // open with all input kept.
                            reportingOff()
                            snackbar.showSnackbar("Thank you. The place is shared once the safety team approves it.")
                        } catch (e: Exception) {
                            // Any exception from addReportedPlace ends here, and the form stays as
                            // filled in.
                            snackbar.showSnackbar("Couldn't share the place — try again.")
                        }
                    }
                }) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = reportingOff) { Text("Cancel") } },
        )
    }
}

/**
 * Card heading: bold title, a smaller subtitle and a 10 dp gap before the card's content.
 */
@Composable
private fun CardTitle(title: String, sub: String) {
    Text(title, color = textHigh, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text(sub, color = textMid, fontSize = 12.5.sp)
    Spacer(Modifier.height(10.dp))
}

/**
 * Shows duration choices while no timer runs, and a countdown with safe, SOS and cancel actions
 * while one does; every action goes to the view model.
 */
@Composable
internal fun ColumnScope.TimerCardContent(timerState: State<TimerState>, vm: SafetyViewModel) {
    val timer by timerState
    if (!timer.running) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Preset durations in minutes, each starting the timer directly.
            listOf(10, 20, 30).forEach { m ->
                OutlinedButton(onClick = { vm.startTimer(m) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, lineGlow),
                    content = { Text("+$m min", color = sky) })
            }
        }
        Spacer(Modifier.height(8.dp))
        // Remembered inside the idle branch, so the typed value is forgotten once a timer starts
        // and this branch leaves composition.
        var customMin by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = customMin,
                onValueChange = { customMin = it },
                modifier = Modifier.weight(1f),
                label = { Text("Custom (min)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textHigh, unfocusedTextColor = textHigh,
                    focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft,
                    cursorColor = sky)
            )
            Spacer(Modifier.width(8.dp))
            // Custom durations are accepted from 1 to 180 minutes
            val mins = customMin.toIntOrNull() ?: 0
            // Examples: "45" starts a 45-minute timer, while "200", "0", "-5" and "abc" (read as
            // 0) leave Start disabled.
            Button(onClick = { vm.startTimer(mins) },
                enabled = mins in 1..180,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = sky, contentColor = Color.White),
                content = { Text("Start") })
        }
    } else {
        // remaining is split as seconds: 125 gives 2 and 5, shown as 02:05.
        val mm = timer.remaining / 60
        val ss = timer.remaining % 60
        Column(Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The digits turn red below one minute, and the warning line below appears from ten
            // seconds.
            Text(
                "%02d:%02d".format(mm, ss),
                color = if (timer.remaining < 60) sosRed else textHigh,
                fontSize = 44.sp, fontWeight = FontWeight.Bold
            )
            if (timer.remaining <= 10) {
                Text("SOS fires when this reaches zero!",
                    color = sosRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The view model handles ending the timer as safe; nothing here resets the card.
                Button(onClick = { vm.markSafe() },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ok, contentColor = Color.White),
                    content = { Text("I am SAFE", fontWeight = FontWeight.Bold, fontSize = 16.sp) })
                // Raises the SOS before the countdown ends; the screen's onTimerExpireSos callback
                // is the caller's SOS path.
                Button(onClick = { vm.danger() },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = sosRed, contentColor = Color.White),
                    content = { Text("SEND SOS NOW", fontWeight = FontWeight.Bold, fontSize = 13.sp) })
            }
            // Returns the card to the duration choices once the view model's timer state stops
            // running.
            TextButton(onClick = { vm.cancelTimer() }, content = {
                Text("Cancel timer", fontSize = 12.sp)
            })
        }
    }
}

// Scrollable body of the safety report form: situation choice plus the
// "when", "where" and details fields.
@Composable
internal fun SafetyReportFormContent(
    situations: List<String>,
    situation: MutableState<String>,
    whenText: MutableState<String>,
    whereText: MutableState<String>,
    details: MutableState<String>,
    isOthers: Boolean,
) {
    // Every edit writes straight into the caller's MutableStates, so the values outlive this
    // composable and are read by the caller's Submit.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Confidential — goes to our safety team (support@safety.example).",
            color = textMid, fontSize = 12.5.sp
        )
        Spacer(Modifier.height(10.dp))
        Text("What is the situation?", color = textHigh, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Both the whole row and its radio button set the same value, so either tap selects the
        // option.
        situations.forEach { opt ->
            Row(
                Modifier.fillMaxWidth().clickable { situation.value = opt }.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = situation.value == opt,
                    onClick = { situation.value = opt }
                )
                // The chosen option is drawn in the high-contrast colour, the rest dimmed.
                Text(opt, color = if (situation.value == opt) textHigh else textMid, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = whenText.value, onValueChange = { whenText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("When") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = whereText.value, onValueChange = { whereText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Where") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
        Spacer(Modifier.height(8.dp))
        // isOthers comes from the caller's last recomposition, which follows a change of situation
        // because both read the same state.
        OutlinedTextField(
            value = details.value, onValueChange = { details.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(if (isOthers && details.value.isBlank()) "Details (required)" else "Details")
            },
            singleLine = false,
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
    }
}

/** Geocodes the query and publishes the matches, or an error message, into the given states. */
private fun runSearch(scope: CoroutineScope, query: MutableState<String>, searching: MutableState<Boolean>, error: MutableState<String>, results: MutableState<List<Address>>, context: Context) {
    // Flags are set before the coroutine starts, so the Search button disables on the same frame;
    // earlier results stay visible until the new ones arrive.
    searching.value = true
    error.value = ""
    scope.launch {
        try {
            // The blocking geocoder call runs on the IO dispatcher and asks for at most five
            // matches for the query text as it is when the coroutine runs.
            val found = withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocationName(query.value, 5)
            }.orEmpty()
            // A null geocoder result becomes an empty list, which also triggers the "No matches"
            // message.
            results.value = found
            if (found.isEmpty()) error.value = "No matches found."
        } catch (e: Exception) {
            // Any exception, such as the geocoder's IOException, shows this text and keeps the
            // previous results.
            error.value = "Search failed."
        } finally {
            // Runs on success, failure and cancellation alike, so the Search button is always
            // enabled again.
            searching.value = false
        }
    }
}
