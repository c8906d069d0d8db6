/*
 * Renders the staff console on one shared AdminViewModel. The root collects the login, message and
 * saved flows, and shows either the login form or the console, depending on vm.loggedIn. The
 * console shows a row of counts over a tab row. It trims the tab titles by role and picks the tab
 * body by index. Each tab collects its own flows from the same view model and sends user actions
 * back to it as method calls. One-shot results come back as nullable messages or flags, which the
 * screen shows in a snackbar or inline and then clears through the view model.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.alerts.AlertNotifier
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AdminViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Admin console. The signed-in account must carry the admin or safety claim; then it shows the
 * live stats and, in tabs, live alerts (each opens its live feed) and ops events. The admin role
 * also gets clear all, users, the config editor, the alert history, the filed safety reports, the
 * reported places to approve or delete, and a broadcast form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminMonitorScreen(onBack: () -> Unit, onOpenFeed: (String) -> Unit) {
    // viewModel() gives the instance held by the current ViewModelStoreOwner, and that one
    // instance is passed down to every tab, so all tabs read and change the same state.
    val vm: AdminViewModel = viewModel()
    val loggedIn by vm.loggedIn.collectAsState()
    val userMsg by vm.userMsg.collectAsState()
    val saved by vm.saved.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Each one-shot message is shown once, then cleared.
    LaunchedEffect(userMsg) { userMsg?.let { snackbar.showSnackbar(it); vm.clearUserMsg() } }
    // The effect is keyed on the flag, so it only runs again when the value changes. Without
    // clearSaved the flag would stay true and a second save would show no snackbar.
    LaunchedEffect(saved) { if (saved) { snackbar.showSnackbar("Config saved"); vm.clearSaved() } }

    Scaffold(
        containerColor = bgBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Admin console", fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = { if (loggedIn) TextButton(onClick = { vm.logout() }) { Text("Log out", color = sky) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 14.dp)) {
            // Changing loggedIn swaps the whole body. Logging out disposes AdminConsole along with
            // its remembered tab index, so the next login opens on tab 0.
            if (loggedIn) AdminConsole(vm, onOpenFeed) else AdminLogin(vm)
        }
    }
}

@Composable
private fun AdminLogin(vm: AdminViewModel) {
    // loginBusy is handed to PrimaryButton as its second argument. loginError is shown under the
    // button while it is non-null.
    val loginError by vm.loginError.collectAsState()
    val loginBusy by vm.loginBusy.collectAsState()
    Spacer(Modifier.height(24.dp))
    Text("Staff access", color = textHigh, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text("Your account must hold the admin or safety role.", color = textMid, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(18.dp))
    // The old error is cleared before the new attempt starts, so a stale message does not stay on
    // screen while login runs.
    PrimaryButton("Verify access", loginBusy) { vm.clearError(); vm.login() }
    loginError?.let {
        Spacer(Modifier.height(10.dp))
        Text(it, color = sosRed, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun AdminConsole(vm: AdminViewModel, onOpenFeed: (String) -> Unit) {
    val stats by vm.stats.collectAsState()
    val liveAlerts by vm.liveAlerts.collectAsState()
    val role by vm.role.collectAsState()
    // A plain remember keeps the selected index across recompositions only, not across a
    // configuration change, so rotating the device returns to the Live tab.
    var tab by remember { mutableIntStateOf(0) }
    // The five counts come from the single stats object, so they update together whenever vm.stats
    // emits.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        StatChip("Users", stats.totalUsers)
        StatChip("Verified", stats.verifiedUsers)
        StatChip("Guardians", stats.guardiansActive)
        StatChip("Active", stats.activeAlerts)
        StatChip("All time", stats.totalAlertsAllTime)
    }
    // The safety role gets the ops part only: Live and Ops.
    val tabs = listOf("Live (${liveAlerts.size})", "Ops", "Users", "Config", "History", "Reports", "Places", "Broadcast")
        .take(if (role == "admin") 8 else 2)
    ScrollableTabRow(selectedTabIndex = tab, containerColor = bgBlack, contentColor = sky, edgePadding = 0.dp) {
        tabs.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
    }
    // Index 4 (History) has no branch of its own and reaches HistoryTab through else.
    when (tab) {
        0 -> LiveTab(vm, liveAlerts, onOpenFeed)
        1 -> OpsTab(vm)
        2 -> UsersTab(vm)
        3 -> ConfigTab(vm)
        5 -> ReportsTab(vm)
        6 -> PlacesTab(vm)
        7 -> BroadcastTab(vm)
        else -> HistoryTab(vm)
    }
}

@Composable
private fun StatChip(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = textHigh, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textDim, fontSize = 10.sp)
    }
}

@Composable
private fun LiveTab(vm: AdminViewModel, liveAlerts: List<SosAlert>, onOpenFeed: (String) -> Unit) {
    // clearMsg shows the result of clearing all alerts. It stays on screen until OK calls
    // clearClearMsg.
    val clearMsg by vm.clearMsg.collectAsState()
    val role by vm.role.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        // The button, the message and the empty-state text sit in one header item, so they scroll
        // together with the alert rows.
        item {
            Spacer(Modifier.height(8.dp))
            // The safety role also opens the Live tab, but only the admin role gets this button.
            if (role == "admin") GhostButton("Clear all active alerts", { vm.clearAllAlerts() }, Modifier.fillMaxWidth())
            clearMsg?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = ok, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { vm.clearClearMsg() }) { Text("OK", color = sky) }
                }
            }
            if (liveAlerts.isEmpty()) Text("No active alerts.", color = textMid, modifier = Modifier.padding(vertical = 12.dp))
        }
        // Keys must be unique within a LazyColumn. Keying by alertId lets each row keep its
        // identity as alerts are added or removed.
        items(liveAlerts, key = { it.alertId }) { a -> AlertRow(a) { onOpenFeed(a.alertId) } }
    }
}

@Composable
private fun AlertRow(a: SosAlert, onClick: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
            .background(surface1, RoundedCornerShape(14.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp)
    ) {
        Text(a.victimName.ifBlank { "Unknown victim" }, color = textHigh, fontWeight = FontWeight.SemiBold)
        // Example: status "active", two responders and falseAlarm true give "active · 2
        // responder(s) · false alarm" in red. Any other status is drawn in the mid tone.
        Text(
            "${a.status} · ${a.responderUids.size} responder(s)" + (if (a.falseAlarm) " · false alarm" else ""),
            color = if (a.status == "active") sosRed else textMid, style = MaterialTheme.typography.bodyMedium
        )
        // A zero or negative startedAt is treated as unknown, and no time line is drawn.
        if (a.startedAt > 0) Text(adminTime(a.startedAt), color = textDim, fontSize = 11.sp)
    }
}

@Composable
private fun OpsTab(vm: AdminViewModel) {
    val opsEvents by vm.opsEvents.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        // The empty-state item is added only when the list is empty, so it never appears next to
        // real events.
        if (opsEvents.isEmpty()) item { Text("No ops events.", color = textMid, modifier = Modifier.padding(vertical = 12.dp)) }
        items(opsEvents, key = { it.id }) { e ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp)
                    .background(surface1, RoundedCornerShape(14.dp)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // A blank victim name falls back to the raw victimUid, so the row always names
                    // someone.
                    Text("${e.type} · ${e.victimName.ifBlank { e.victimUid }}", color = textHigh, fontWeight = FontWeight.SemiBold)
                    // Each optional part is appended only when present. Example: blank name, uid
                    // "u1", verified, no phone, distanceM 120 gives "u1 ✓ · 120 m".
                    Text(
                        e.responderName.ifBlank { e.responderUid } + (if (e.responderVerified) " ✓" else "") +
                            (if (e.responderPhone.isNotBlank()) " · ${e.responderPhone}" else "") + " · ${e.distanceM} m",
                        color = textMid, style = MaterialTheme.typography.bodyMedium
                    )
                    if (e.note.isNotBlank()) Text(e.note, color = sky, fontSize = 12.sp)
                    if (e.at > 0) Text(adminTime(e.at), color = textDim, fontSize = 11.sp)
                }
                // The button only calls markOpsHandled. The row switches to "Handled" once
                // vm.opsEvents emits the updated event.
                if (e.handled) Text("Handled", color = ok, fontSize = 12.sp)
                else TextButton(onClick = { vm.markOpsHandled(e.id) }) { Text("Mark handled", color = gold) }
            }
        }
    }
}

@Composable
private fun UsersTab(vm: AdminViewModel) {
    val users by vm.users.collectAsState()
    // Holds the user waiting for delete confirmation; null means no dialog is shown.
    val pendingDelete = remember { mutableStateOf<User?>(null) }
    LazyColumn(Modifier.fillMaxSize()) {
        /**
         * One row of the admin users list: name, email and Guardian ID, a mark for a
         * verified email, a per-user SOS switch and a delete button.
         */
        items(
            users,
            key = { user -> user.uid }
        ) { u ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .background(surface1, RoundedCornerShape(14.dp))
                    .border(1.dp, lineSoft, RoundedCornerShape(14.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        u.name.ifBlank { "Unnamed" },
                        color = textHigh,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(u.email, color = textMid, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        u.guardianId,
                        color = sky,
                        style = MaterialTheme.typography.labelMedium
                    ) // Guardian ID always shown
                }
                // The check icon appears only for a verified email, and nothing takes its place
                // otherwise.
                if (u.emailVerified) Icon(
                    Icons.Default.CheckCircle,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = ok
                )
                Spacer(Modifier.width(6.dp))

                // SOS toggle per user
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("SOS", color = textDim, fontSize = 9.sp)
                    // checked always reflects u.sosEnabled from the list. A toggle only calls
                    // setSosEnabled, so the switch moves once vm.users emits the change.
                    Switch(
                        checked = u.sosEnabled,
                        onCheckedChange = { enabled ->
                            vm.setSosEnabled(u.uid, enabled)
                        },
                        modifier = Modifier.scale(0.8f)
                    )
                }

                // The tap only stages the user for confirmation. Nothing is deleted until the
                // dialog's Delete button is pressed.
                IconButton(
                    onClick = {
                        pendingDelete.value = u
                    }
                ) { Icon(Icons.Default.Delete, null, tint = sosRed) }
            }
        }
    }
    // The dialog sits outside the LazyColumn, so it does not scroll with the rows. Every button,
    // and dismissing the dialog, resets pendingDelete to null.
    pendingDelete.value?.let { u ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete user?", color = textHigh) },
            text = { Text("${u.name.ifBlank { u.email }} will be removed and their alerts resolved.", color = textMid) },
            confirmButton = {
                TextButton(onClick = {
                    val uid = u.uid
                    val name = u.name
                    // Falls back to the e-mail when the user has no name.
                    val displayName = name.ifBlank { u.email }
                    vm.deleteUser(uid, displayName)
                    pendingDelete.value = null
                }) { Text("Delete", color = sosRed) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                }) { Text("Cancel", color = textDim) }
            },
            containerColor = surface1
        )
    }
}

@Composable
private fun ConfigTab(vm: AdminViewModel) {
    val cfg by vm.config.collectAsState()
    val context = LocalContext.current
    // The fields restart from the stored config whenever a new one arrives.
    val police = remember(cfg) { mutableStateOf(cfg.policeNumber) }
    val ambulance = remember(cfg) { mutableStateOf(cfg.ambulanceNumber) }
    // The numeric settings are edited as strings so that partial input, such as an empty field,
    // can be typed. They are turned back into numbers only on save.
    val countdown = remember(cfg) { mutableStateOf(cfg.sosCountdownSeconds.toString()) }
    val banner = remember(cfg) { mutableStateOf(cfg.bannerMessage) }
    val tagline = remember(cfg) { mutableStateOf(cfg.tagline) }
    val soundUrl = remember(cfg) { mutableStateOf(cfg.alertSoundUrl) }
    val staleMin = remember(cfg) { mutableStateOf(cfg.staleLocationMinutes.toString()) }
    val maxLocAge = remember(cfg) { mutableStateOf(cfg.maxLocationAgeHours.toString()) }
    val minResp = remember(cfg) { mutableStateOf(cfg.minResponders.toString()) }
    val ringWindow = remember(cfg) { mutableStateOf(cfg.ringConfirmWindowSec.toString()) }
    val ringAlarm = remember(cfg) { mutableStateOf(cfg.ringAlarmSeconds.toString()) }
    val hotspotsOn = remember(cfg) { mutableStateOf(cfg.hotspotsEnabled) }
    val placesOn = remember(cfg) { mutableStateOf(cfg.reportedPlacesEnabled) }
    val witnessOn = remember(cfg) { mutableStateOf(cfg.witnessEnabled) }
    val ringWatchOn = remember(cfg) { mutableStateOf(cfg.ringWatchEnabled) }
    // The form is longer than the screen, so the column scrolls.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        GField(police.value, {
            police.value = it
        }, "Police number", KeyboardType.Phone)
        GField(ambulance.value, {
            ambulance.value = it
        }, "Ambulance number", KeyboardType.Phone)
        // Unlike the fields below it, the countdown input is not filtered to digits. Text that
        // does not parse is dealt with only at save time.
        GField(countdown.value, {
            countdown.value = it
        }, "SOS countdown (s)", KeyboardType.Number)
        GField(banner.value, {
            banner.value = it
        }, "Banner message")
        GField(tagline.value, {
            tagline.value = it
        }, "Tagline")
        GField(soundUrl.value, {
            soundUrl.value = it
        }, "Alert sound URL", KeyboardType.Uri)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            // Only the context is passed, so the test does not use the URL typed above. Stop calls
            // the matching stopAlarm.
            GhostButton("Test sound", {
                AlertNotifier.soundAlarm(context)
            }, Modifier.weight(1f))
            GhostButton("Stop", {
                AlertNotifier.stopAlarm(context)
            }, Modifier.weight(1f))
        }
        GField(staleMin.value, {
            // Non-digits are dropped as the user types, so "1a5" becomes "15". Since a minus sign
            // is dropped too, these fields cannot hold negative numbers.
            staleMin.value = it.filter { c -> c.isDigit() }
        }, "Stale location (min)", KeyboardType.Number)
        GField(maxLocAge.value, {
            maxLocAge.value = it.filter { c -> c.isDigit() }
        }, "Max location age (h)", KeyboardType.Number)
        GField(minResp.value, {
            minResp.value = it.filter { c -> c.isDigit() }
        }, "Min responders", KeyboardType.Number)
        GField(ringWindow.value, {
            ringWindow.value = it.filter { c -> c.isDigit() }
        }, "Ring confirm window (s)", KeyboardType.Number)
        GField(ringAlarm.value, {
            ringAlarm.value = it.filter { c -> c.isDigit() }
        }, "Ring alarm (s)", KeyboardType.Number)
        // These switches change only the local copies. Nothing is stored until Save config is
        // pressed.
        ConfigSwitch("Hotspots", hotspotsOn.value) {
            hotspotsOn.value = it
        }
        ConfigSwitch("Reported places", placesOn.value) {
            placesOn.value = it
        }
        ConfigSwitch("Witness mode", witnessOn.value) {
            witnessOn.value = it
        }
        ConfigSwitch("Ring watch", ringWatchOn.value) {
            ringWatchOn.value = it
        }
        Spacer(Modifier.height(12.dp))
        // Starting from cfg.copy keeps every setting this form does not show. Each numeric field
        // that fails toIntOrNull keeps its stored value; for example, an empty "Min responders"
        // keeps cfg.minResponders. Text fields are saved exactly as typed, blank included.
        PrimaryButton("Save config", false) {
            vm.saveConfig(cfg.copy(
                policeNumber = police.value, ambulanceNumber = ambulance.value,
                sosCountdownSeconds = countdown.value.toIntOrNull() ?: cfg.sosCountdownSeconds,
                bannerMessage = banner.value, tagline = tagline.value, alertSoundUrl = soundUrl.value,
                staleLocationMinutes = staleMin.value.toIntOrNull() ?: cfg.staleLocationMinutes,
                maxLocationAgeHours = maxLocAge.value.toIntOrNull() ?: cfg.maxLocationAgeHours,
                minResponders = minResp.value.toIntOrNull() ?: cfg.minResponders,
                ringConfirmWindowSec = ringWindow.value.toIntOrNull() ?: cfg.ringConfirmWindowSec,
                ringAlarmSeconds = ringAlarm.value.toIntOrNull() ?: cfg.ringAlarmSeconds,
                hotspotsEnabled = hotspotsOn.value, reportedPlacesEnabled = placesOn.value,
                witnessEnabled = witnessOn.value, ringWatchEnabled = ringWatchOn.value
            ))
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ConfigSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A stateless row: the caller owns the checked value and updates it in onChange.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textHigh, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun HistoryTab(vm: AdminViewModel) {
    val history by vm.history.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Spacer(Modifier.height(8.dp))
            // This tab loads nothing when it opens, unlike Reports and Places. The list changes
            // only when vm.history emits, for example after this refresh.
            GhostButton("Refresh history", { vm.refreshHistory() }, Modifier.fillMaxWidth())
            if (history.isEmpty()) Text("No alerts yet.", color = textMid, modifier = Modifier.padding(vertical = 12.dp))
        }
        // No click handler is passed, so history rows are read-only, unlike the live rows that
        // open a feed.
        items(history, key = { it.alertId }) { a -> AlertRow(a) }
    }
}

@Composable
private fun ReportsTab(vm: AdminViewModel) {
    val reports by vm.reports.collectAsState()
    // LaunchedEffect(Unit) runs each time this tab enters composition. PlacesTab calls the same
    // refreshReview, so moving between the two tabs reloads both lists.
    LaunchedEffect(Unit) { vm.refreshReview() }
    LazyColumn(Modifier.fillMaxSize()) {
        if (reports.isEmpty()) item { Text("No safety reports.", color = textMid, modifier = Modifier.padding(vertical = 12.dp)) }
        // Reports are untyped maps and are given no key, so rows are tracked by position.
        items(reports) { r ->
            Spacer(Modifier.height(8.dp))
            GCard {
                Column(Modifier.padding(14.dp)) {
                    // A missing key renders as an empty string. Any other value type is rendered
                    // through its toString.
                    Text("${r["situation"] ?: ""}", color = textHigh, fontWeight = FontWeight.SemiBold)
                    Text("${r["when"] ?: ""} · ${r["where"] ?: ""}", color = textMid, style = MaterialTheme.typography.bodyMedium)
                    (r["details"] as? String)?.takeIf { it.isNotBlank() }?.let { Text(it, color = sky, fontSize = 12.sp) }
                    (r["createdAt"] as? Number)?.let { Text(adminTime(it.toLong()), color = textDim, fontSize = 11.sp) }
                }
            }
        }
    }
}

@Composable
private fun PlacesTab(vm: AdminViewModel) {
    val places by vm.places.collectAsState()
    LaunchedEffect(Unit) { vm.refreshReview() }
    LazyColumn(Modifier.fillMaxSize()) {
        if (places.isEmpty()) item { Text("No reported places.", color = textMid, modifier = Modifier.padding(vertical = 12.dp)) }
        items(places, key = { it.id }) { p ->
            Spacer(Modifier.height(8.dp))
            GCard {
                Column(Modifier.padding(14.dp)) {
                    Text(p.name.ifBlank { "Unnamed place" }, color = textHigh, fontWeight = FontWeight.SemiBold)
                    // Pending places are marked in gold until approved.
                    Text("${p.status} · ${p.reason} · ${(p.radiusKm * 1000).toInt()} m",
                        color = if (p.isApproved) textMid else gold, style = MaterialTheme.typography.bodyMedium)
                    if (p.note.isNotBlank()) Text(p.note, color = sky, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                        // Approve appears only on places that are not yet approved, while Delete
                        // is offered on every place.
                        if (!p.isApproved) GhostButton("Approve", { vm.approvePlace(p.id) }, Modifier.weight(1f))
                        GhostButton("Delete", { vm.deletePlace(p.id) }, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun BroadcastTab(vm: AdminViewModel) {
    // A plain remember keeps the drafts across recompositions, and leaving the tab clears them.
    // The shown code does not clear them after sending.
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        GField(title.value, { title.value = it }, "Broadcast title")
        GField(body.value, { body.value = it }, "Broadcast message")
        Spacer(Modifier.height(12.dp))
        // Title and body are passed exactly as typed, and the button is never marked busy.
        PrimaryButton("Send broadcast", false) { vm.sendBroadcast(title.value, body.value) }
    }
}

/**
 * Formats epoch milliseconds in the device's locale and default time zone: two-digit day, short
 * month name and 24-hour time, with no year. A new formatter is created on each call.
 */
private fun adminTime(ms: Long): String =
    SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(Date(ms))
