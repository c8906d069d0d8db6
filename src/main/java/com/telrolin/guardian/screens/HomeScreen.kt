/*
 * Draws the signed-in user's home screen and wires its controls to HomeViewModel, whose ui,
 * ringState and needsLocation flows decide what is shown. A tap on the SOS button raises an SOS
 * through the view model, or first launches the runtime permission request when no location grant
 * exists. While an SOS is active, the responder card replaces the button unless Quiet SOS hides
 * it. Resolving, cancelling and blocking go through withPin, which parks the action in pinAsk
 * until SosPinDialog checks the PIN against settings. Separate permission launchers write SMS and
 * ring results back into remembered state, and the private composables below only render and
 * forward clicks.
 */
package com.telrolin.guardian.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.ble.RingState
import com.telrolin.guardian.safety.HotspotHolder
import com.telrolin.guardian.safety.HotspotMonitor
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.util.Geo
import com.telrolin.guardian.viewmodel.AuthState
import com.telrolin.guardian.viewmodel.HomeViewModel
import com.telrolin.guardian.viewmodel.SosUiState
import kotlinx.coroutines.flow.MutableStateFlow

/** A step waiting for the SOS PIN: [onOk] runs on the right PIN, [onWrong] on a wrong one. */
private class PinAsk(val title: String, val onOk: () -> Unit, val onWrong: () -> Unit)

/**
 * Home: the SOS button (or the permission request before it), the live SOS with its responders,
 * feedback after an SOS, the SMS, danger-zone and ring banners, and the way to every other screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: AuthState,
    onOpenVerifyResponder: () -> Unit,
    onOpenSafety: () -> Unit,
    onOpenRecordings: () -> Unit,
    onOpenHotspots: () -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenSavedLocations: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAdminMonitor: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val vm: HomeViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    val ringState by vm.ringState.collectAsState()
    val needsLocation by vm.needsLocation.collectAsState()
    /**
     * Remembered so the locator is asked for settings once, not on every recomposition.
     */
    val settings = remember { ServiceLocator.settings(context) }
    // Quiet SOS: while an SOS is active this phone shows nothing of it.
    val quiet = remember { settings.quietSos }
    /**
     * With active true and quiet true, the message and SOS cards are skipped and the else branch
     * draws the resting SOS button. With quiet false, this is just ui.active.
     */
    val hideSos = ui.active && quiet
    val monitor = HotspotHolder.monitor
    /**
     * When no monitor is held, a remembered local flow with a default Prompt is collected instead,
     * so collectAsState always has a source and the fallback stays the same object across
     * recompositions.
     */
    val prompt by (monitor?.prompt ?: remember { MutableStateFlow(HotspotMonitor.Prompt()) }).collectAsState()

    // The view model raises SOS for the signed-in user.
    SideEffect { vm.profile = state.user }

    /**
     * listOfNotNull drops the notification entry below API 33, so on API 30 the launched array
     * holds three permissions, and four from 33 up.
     */
    val perms = remember {
        listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        )
    }
    /**
     * Only the location grant feeds this flag, so a denied microphone or notification permission
     * still counts as ready; either fine or coarse location is enough.
     */
    val hasPerms = remember { mutableStateOf(hasLocation(context)) }
    /**
     * The result map is ignored; the location grant is queried again after the system dialog
     * returns.
     */
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPerms.value = hasLocation(context)
    }
    /**
     * Only SEND_SMS is tracked, so the banner disappears once that is granted, whatever happens to
     * READ_PHONE_STATE, which the banner requests alongside it.
     */
    var smsOn by remember { mutableStateOf(granted(context, Manifest.permission.SEND_SMS)) }
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        smsOn = granted(context, Manifest.permission.SEND_SMS)
    }
    /**
     * The ring connects only when every requested permission comes back granted; a single denial
     * leaves the ring untouched.
     */
    val ringLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.all { it }) vm.connectRing()
    }

    // Location is off: open the system location settings once.
    LaunchedEffect(needsLocation) {
        if (needsLocation) {
            // A failure to open the settings screen is swallowed, and clearNeedsLocation runs
            // either way. When the flag turns false, the effect restarts and does nothing, so
            // settings open once per request.
            try { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } catch (_: Exception) {}
            vm.clearNeedsLocation()
        }
    }

    // Resolving, cancelling and blocking ask the SOS PIN first when one is set.
    var pinAsk by remember { mutableStateOf<PinAsk?>(null) }
    /**
     * The error text shown under the PIN field; it lives here so the dialog keeps it across
     * recompositions.
     */
    var pinError by remember { mutableStateOf<String?>(null) }
    /**
     * With a PIN set, any old error is cleared and the step is stored, which makes the dialog at
     * the end of this function appear. Without a PIN, the action runs at once.
     */
    fun withPin(title: String, onWrong: () -> Unit, action: () -> Unit) {
        if (settings.hasPin) { pinError = null; pinAsk = PinAsk(title, action, onWrong) } else action()
    }
    /**
     * Used as onWrong for marking safe and cancelling: pinAsk stays set, so the dialog remains
     * open and shows this error.
     */
    val refuse = { pinError = "Wrong PIN. Your SOS stays active." }
    /**
     * Feedback text survives recompositions and is not cleared after submitting.
     */
    val details = remember { mutableStateOf("") }

    /**
     * A long press on the title is the only route to the admin monitor from this screen.
     */
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Guardian", color = textHigh, fontWeight = FontWeight.Bold,
                        modifier = Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { onOpenAdminMonitor() }) })
                },
                actions = {
                    IconButton(onClick = onOpenAlerts) { Icon(Icons.Default.Notifications, "Nearby alerts", tint = textHigh) }
                    IconButton(onClick = onOpenProfile) { Icon(Icons.Default.Person, "Profile", tint = textHigh) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh),
            )
        },
        containerColor = bgBlack,
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            state.user?.let {
                // A blank name greets as "Hi, there"; the ID line appears only when guardianId has
                // text.
                Text("Hi, ${it.name.ifBlank { "there" }}", color = textHigh, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                if (it.guardianId.isNotBlank()) Text("Guardian ID ${it.guardianId}", color = textMid, fontSize = 12.sp)
            }
            // Under Quiet SOS the status message is hidden too; OK asks the view model to clear
            // it.
            if (!hideSos) ui.message?.let { msg ->
                GCard {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(msg, color = textHigh, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        TextButton(onClick = { vm.clearMessage() }) { Text("OK") }
                    }
                }
            }
            // Shown whenever SEND_SMS is missing, in or out of an SOS.
            if (!smsOn) GCard { SmsOffBanner(smsLauncher) }
            // With no monitor held, onSafe does nothing because of the safe call.
            if (prompt.active) DangerZonePrompt(
                prompt,
                onSafe = { monitor?.markSafe() },
            )

            if (ui.active && !hideSos) {
                ActiveSosCard(
                    ui,
                    onSafe = { withPin("Enter your SOS PIN to mark yourself safe", refuse) { vm.resolveSos() } },
                    onFalseAlarm = { withPin("Enter your SOS PIN to cancel the SOS", refuse) { vm.cancelAsFalseAlarm() } },
                    onStillNeedHelp = { vm.stillNeedHelp() },
                    onBlock = { uid ->
                        withPin("Enter your SOS PIN to block this responder", {
                            // A wrong PIN for blocking closes the dialog and reports the failure
                            // to the view model, unlike the other two actions, which keep the
                            // dialog open.
                            pinAsk = null
                            vm.reportBlockPinFailed(uid)
                        }) {
                            // Runs only after settings.checkPin accepts the PIN, or directly when
                            // no PIN is set.
                            vm.blockResponder(uid)
                        }
                    },
                )
            } else {
                // With Quiet SOS an active SOS leaves the home screen looking as it does at rest.
                if (!hasPerms.value) PermissionCard(
                    onRequestPerms = { launcher.launch(perms.toTypedArray()) },
                    // Opens this app's system settings page; failures to start it are ignored.
                    onOpenSettings = {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        )
                        try { context.startActivity(intent) } catch (e: Exception) { }
                    },
                )
                // The grant is checked at tap time: without location, the tap only asks for
                // permissions and raises no SOS.
                SosButton(onTrigger = {
                    if (hasPerms.value) vm.triggerSos()
                    else launcher.launch(perms.toTypedArray())
                })
            }

            // The feedback card sits outside the hideSos check. "Yes" sends an empty note whatever
            // was typed, and "No" sends the typed details.
            if (ui.askFeedback) {
                GCard {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Did the responders treat you well?", color = textHigh, fontWeight = FontWeight.Bold)
                        GField(details.value, {
                            details.value = it
                        }, "If not, what happened?")
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            GhostButton("Yes", { vm.submitIncidentFeedback(true, "") }, Modifier.weight(1f))
                            GhostButton("No", { vm.submitIncidentFeedback(false, details.value) }, Modifier.weight(1f))
                        }
                    }
                }
            }

            // Connecting first asks for the ring permissions; the actual connect call happens in
            // ringLauncher's callback.
            RingCard(
                ringState,
                onConnect = { ringLauncher.launch(vm.ringPermissions()) },
                onDisconnect = { vm.disconnectRing() },
            )

            // Each row forwards straight to a navigation callback; none of them touches the view
            // model.
            GCard {
                MenuRow(Icons.Default.Shield, "Safety tools", onOpenSafety)
                MenuRow(Icons.Default.Contacts, "Emergency contacts", onOpenContacts)
                MenuRow(Icons.Default.Warning, "Danger zones", onOpenHotspots)
                MenuRow(Icons.Default.Place, "Saved places", onOpenSavedLocations)
                MenuRow(Icons.Default.Mic, "Recordings", onOpenRecordings)
                MenuRow(Icons.Default.Insights, "Dashboard", onOpenDashboard)
                MenuRow(Icons.Default.VerifiedUser, "Become a verified responder", onOpenVerifyResponder)
                MenuRow(Icons.Default.Settings, "Settings", onOpenSettings)
                MenuRow(Icons.Default.Lock, "Privacy", onOpenPrivacy)
                MenuRow(Icons.AutoMirrored.Filled.Logout, "Sign out", onLogout)
            }
            // Bottom space so the last menu row does not sit flush with the scroll end.
            Spacer(Modifier.height(12.dp))
        }
    }

    /**
     * Drawn after the Scaffold while a step is pending. A correct PIN clears pinAsk before onOk,
     * so the action runs with the dialog gone. Dismissing clears pinAsk and never runs the action.
     */
    pinAsk?.let { ask ->
        SosPinDialog(ask.title, pinError, onDismiss = { pinAsk = null }) { pin ->
            if (settings.checkPin(pin)) { pinAsk = null; ask.onOk() } else ask.onWrong()
        }
    }
}

/**
 * Compares the current grant state with PERMISSION_GRANTED; it asks the user for nothing.
 */
private fun granted(context: Context, p: String) =
    ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

/**
 * True when either fine or coarse location is granted.
 */
private fun hasLocation(context: Context) =
    granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

@Composable
private fun SosButton(onTrigger: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(200.dp).background(sosRed, CircleShape)
                .pointerInput(onTrigger) {
                    // A tap and a long press both trigger, so a held press also sends.
                    // pointerInput is keyed on onTrigger, so the detector restarts whenever a new
                    // lambda arrives.
                    detectTapGestures(
                        onTap = { onTrigger() },
                        onLongPress = { onTrigger() },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("SOS", color = textHigh, fontSize = 48.sp, fontWeight = FontWeight.Black)
                Text("Tap to alert responders", color = textHigh, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Buttons only forward clicks; HomeScreen supplies the permission launch and the settings intent.
 */
@Composable
private fun PermissionCard(onRequestPerms: () -> Unit, onOpenSettings: () -> Unit) {
    GCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Allow location to use SOS", color = textHigh, fontWeight = FontWeight.Bold)
            Text("Responders need your position; the microphone records evidence during an SOS.", color = textMid, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostButton("Allow", onRequestPerms, Modifier.weight(1f))
                GhostButton("App settings", onOpenSettings, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Row telling the user that family contacts won't be texted, with a button
 * that asks for the SMS permission.
 */
@Composable
private fun SmsOffBanner(
    smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Sms, contentDescription = null, tint = gold)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Family SMS is off",
                color = textHigh,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Allow SMS so contacts get your SOS.",
                color = textMid,
                fontSize = 12.sp,
            )
        }
        // Both permissions are asked in one dialog; HomeScreen's smsLauncher callback rechecks
        // only SEND_SMS.
        TextButton(onClick = {
            smsLauncher.launch(
                arrayOf(
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_PHONE_STATE
                )
            )
        }) { Text("Allow") }
    }
}

/**
 * Only renders the prompt; the countdown in secondsLeft and the zone name both come from the
 * monitor's Prompt.
 */
@Composable
private fun DangerZonePrompt(prompt: HotspotMonitor.Prompt, onSafe: () -> Unit) {
    GCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Are you safe?", color = gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "You are in the danger zone ${prompt.zoneName}. An SOS is sent in ${prompt.secondsLeft}s unless you confirm.",
                color = textMid, fontSize = 13.sp,
            )
            PrimaryButton("I'm safe", false, onSafe)
        }
    }
}

@Composable
private fun ActiveSosCard(
    ui: SosUiState,
    onSafe: () -> Unit,
    onFalseAlarm: () -> Unit,
    onStillNeedHelp: () -> Unit,
    onBlock: (String) -> Unit,
) {
    GCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("SOS ACTIVE", color = sosRed, fontSize = 24.sp, fontWeight = FontWeight.Black)
            // For elapsedSec 125 this shows "02:05"; past 99 minutes the minute field simply
            // grows, so 6000 gives "100:00".
            Text("%02d:%02d".format(ui.elapsedSec / 60, ui.elapsedSec % 60), color = textHigh, fontSize = 18.sp)
            if (ui.locationOn) Text("Sharing your live location and audio with responders", color = textMid, fontSize = 12.sp)
            // A count of zero hides the line.
            if (ui.contactsNotified > 0) Text("${ui.contactsNotified} emergency contact(s) texted", color = textMid, fontSize = 12.sp)
            // A negative nearestKm means no distance, so with 3 responders and -1 the text is just
            // "Responders: 3".
            Text(
                "Responders: ${ui.responderCount}" +
                    if (ui.nearestKm >= 0) " · nearest ${Geo.prettyDistance(ui.nearestKm)}" else "",
                color = textHigh, fontWeight = FontWeight.SemiBold,
            )
            if (ui.responderMessage.isNotBlank()) Text("“${ui.responderMessage}”", color = sky, fontSize = 13.sp)
            ui.responders.forEach { r ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Verified responders get a trailing check mark.
                        Text(r.name + if (r.verified) " ✓" else "", color = textHigh, fontSize = 14.sp)
                        if (r.distanceKm >= 0) Text(Geo.prettyDistance(r.distanceKm), color = textDim, fontSize = 12.sp)
                    }
                    // Blocking passes the responder's uid up to HomeScreen, where it goes through
                    // the PIN step.
                    TextButton(onClick = { onBlock(r.uid) }) { Text("Block", color = sosRed) }
                }
            }
            // Shown only after a responder marks the user safe, giving a way to keep the SOS
            // going.
            if (ui.pendingSafe) {
                Text("A responder confirmed you are safe.", color = ok, fontSize = 13.sp)
                GhostButton("I still need help", onStillNeedHelp, Modifier.fillMaxWidth())
            }
            // Both end actions are always offered; each is PIN-gated in HomeScreen.
            PrimaryButton("I'm safe", false, onSafe)
            GhostButton("Cancel (false alarm)", onFalseAlarm, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun RingCard(state: RingState, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    GCard {
        // The whole row calls onConnect on tap in every state, including while connected.
        Row(
            Modifier.fillMaxWidth().pointerInput(onConnect) { detectTapGestures(onTap = { onConnect() }) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon turns green only in CONNECTED.
            Icon(Icons.Default.Bluetooth, contentDescription = null, tint = if (state == RingState.CONNECTED) ok else textMid)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("SOS ring", color = textHigh, fontWeight = FontWeight.Bold)
                // Each listed state maps to its own status line.
                Text(
                    when (state) {
                        RingState.DISCONNECTED -> "Not connected · tap to connect"
                        RingState.SCANNING -> "Looking for your ring…"
                        RingState.CONNECTING -> "Connecting…"
                        RingState.CONNECTED -> "Connected · press the ring to send an SOS"
                    },
                    color = textMid, fontSize = 12.sp,
                )
            }
            // Disconnect is offered while scanning, connecting or connected.
            if (state != RingState.DISCONNECTED) TextButton(onClick = onDisconnect) { Text("Disconnect") }
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = sky)
        Spacer(Modifier.width(14.dp))
        Text(label, color = textHigh, fontSize = 15.sp)
    }
}

@Composable
private fun SosPinDialog(title: String, error: String?, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    // Kept inside the dialog, so the field starts empty each time the dialog enters composition.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSubmit(pin); pin = "" }, enabled = pin.length == 4) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Back", color = textDim) } },
        title = { Text(title, color = textHigh, fontSize = 16.sp) },
        text = {
            Column {
                // Edits longer than four characters or containing a non-digit are dropped, so
                // typing "12a" leaves "12" in the field.
                GField(pin, { if (it.length <= 4 && it.all(Char::isDigit)) pin = it }, "SOS PIN", keyboardType = KeyboardType.NumberPassword, isPassword = true)
                // The error line appears only when the parent passes one.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = sosRed, fontSize = 12.sp) }
            }
        },
        containerColor = surface1,
    )
}
