/*
 * Builds the settings screen in Compose as a scrolling column of rows, each pairing a title and an
 * explanation with a control, plus a PIN dialog. Values come from the settings object returned by
 * ServiceLocator and are copied once into local state. The switch writes each change straight
 * back, while a new PIN passes through PinDialog and is stored only by its onSet callback.
 * PinDialog never touches settings itself: it gets checkPin only when a PIN already exists.
 */
package com.telrolin.guardian.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.safety.RingWatchService
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.brandCyan
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/**
 * Settings — safety preferences: the SOS cancel PIN, Quiet SOS and ring disconnect safety.
 * Quiet SOS means triggering an SOS shows nothing and makes no sound on this device, for situations
 * where an attacker can see the phone.
 *
 * Preferences are stored through the settings repository.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Wrapped in remember so the lookup runs once while this screen stays in composition, not on
    // every recomposition.
    val settings = remember { ServiceLocator.settings(context) }
    // Seeded once from settings and not re-read afterwards, so the switch callback must update
    // both this state and the stored value to keep them in step.
    var quiet by remember { mutableStateOf(settings.quietSos) }
    // Set to true locally after a save instead of being re-read from settings. It drives the
    // subtitle, the button label, the dialog title and whether the current PIN is asked for.
    var hasPin by remember { mutableStateOf(settings.hasPin) }
    // Toggled only by the Set/Change button and by the dialog's dismiss and save callbacks.
    var showPinDialog by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = textHigh, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", color = textHigh, fontSize = 22.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = bgBlack
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {

            SettingRow(
                title = "SOS cancel PIN",
                subtitle = if (hasPin)
                    "PIN set — cancelling an SOS requires it. Stops an attacker from silencing your alert."
                else "Set a 4-digit PIN required to cancel an active SOS."
            ) {
                // Only opens the dialog. Nothing is stored until PinDialog calls onSet with a PIN
                // that passed its checks.
                TextButton(onClick = { showPinDialog = true }) {
                    Text(if (hasPin) "Change" else "Set", color = brandCyan)
                }
            }

            Spacer(Modifier.height(12.dp))
            SettingRow(
                title = "Quiet SOS",
                subtitle = "When on, triggering an SOS shows nothing and makes no sound on YOUR phone — responders and contacts are still alerted. For situations where the attacker can see your phone."
            ) {
                // The new value is written to local state for the UI and persisted in the same
                // callback, with no confirmation step.
                Switch(
                    checked = quiet,
                    onCheckedChange = { quiet = it; settings.quietSos = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = textHigh, checkedTrackColor = brandCyan, checkedBorderColor = brandCyan)
                )
            }

            SettingRow(
                title = "Ring disconnect safety",
                subtitle = "If your ring disconnects UNEXPECTEDLY (weak signal, out of range, snatched), the app asks if you're OK; no response in 3 minutes triggers a loud alarm, then an automatic SOS. Disconnecting on purpose from the app does NOT trigger it. Tap Test to simulate an unexpected drop."
            ) {
                // The Context from LocalContext is passed down because the service call needs one
                // outside composition.
                DisconnectSafetyControl(context)
            }

            Spacer(Modifier.height(20.dp))
            Text("About", color = textDim, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Lumora Watch — community emergency response. Your safety data stays in your account; contacts are stored privately and SOS PIN never leaves this device.",
                color = textMid, style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Placed after the Scaffold so the dialog overlays the whole screen. Leaving composition also
    // discards PinDialog's remembered fields, so each opening starts empty.
    if (showPinDialog) {
        // Save runs in a fixed order: persist the PIN, mark hasPin so the labels switch to
        // "Change", then close. With no existing PIN, checkCurrent is null and no current PIN is
        // required.
        PinDialog(
            title = if (hasPin) "Change SOS PIN" else "Set SOS PIN",
            onDismiss = { showPinDialog = false },
            // Changing a set PIN asks for the current one, so whoever holds the phone can't replace it.
            checkCurrent = if (hasPin) settings::checkPin else null,
            onSet = { pin -> settings.setPin(pin); hasPin = true; showPinDialog = false }
        )
    }
}

/**
 * Shared layout for every settings row. The text column takes weight 1f, so the control keeps its
 * natural width and the subtitle wraps in the space left over.
 */
@Composable private fun SettingRow(title: String, subtitle: String, control: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(surface1, RoundedCornerShape(16.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = textHigh, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = textMid, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(10.dp))
        // Drawn last so the control sits at the right edge, vertically centred against the
        // possibly multi-line text.
        control()
    }
}

/** Runs the ring-disconnect chain now, as if the ring had dropped unexpectedly. */
@Composable private fun DisconnectSafetyControl(context: Context) {
    // Returns nothing to this screen, so the UI shows no result of the test here.
    TextButton(onClick = { RingWatchService.testSimulateDisconnect(context) }) { Text("Test", color = brandCyan) }
}

/**
 * Holds all entered digits in its own state and reports only the final PIN through onSet. A
 * non-null checkCurrent adds a Current PIN field that must pass before onSet is called.
 */
@Composable fun PinDialog(title: String, onDismiss: () -> Unit, checkCurrent: ((String) -> Boolean)? = null, onSet: (String) -> Unit) {
    var current by remember { mutableStateOf("") }
    var wrongCurrent by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Recomputed on every recomposition. For example, pin "1234" with confirm "1243" gives false,
    // and pin "123" gives false whatever confirm holds. This same value both enables the Save
    // button and guards its click.
    val canSave = pin.length == 4 && pin.all { it.isDigit() } && pin == confirm
    // When Save is clicked, checkCurrent?.invoke returns null if there is no check, and null ==
    // false is false, so onSet runs. If the check returns false, for instance current "0000"
    // against a stored "1234", only wrongCurrent is set and the dialog stays open with every field
    // kept.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { if (canSave) { if (checkCurrent?.invoke(current) == false) wrongCurrent = true else onSet(pin) } }, enabled = canSave) { Text("Save", color = if (canSave) brandCyan else textDim) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = textDim) } },
        title = { Text(title, color = textHigh) },
        text = {
            Column {
                if (checkCurrent != null) {
                    // An edit is accepted only if the whole new text is at most four digits, so
                    // pasting "12345" leaves the field unchanged. Any accepted edit hides the
                    // wrong-PIN message until Save is tried again.
                    GField(current, { if (it.length <= 4 && it.all(Char::isDigit)) { current = it; wrongCurrent = false } }, "Current PIN", keyboardType = KeyboardType.NumberPassword, isPassword = true)
                    if (wrongCurrent) Text("Wrong current PIN", color = sosRed, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                }
                // Uses the same four-digit filter, so canSave only has to check the length, the
                // digits and that confirm matches.
                GField(pin, { if (it.length <= 4 && it.all(Char::isDigit)) pin = it }, "4-digit PIN", keyboardType = KeyboardType.NumberPassword, isPassword = true)
                Spacer(Modifier.height(10.dp))
                GField(confirm, { if (it.length <= 4 && it.all(Char::isDigit)) confirm = it }, "Confirm PIN", keyboardType = KeyboardType.NumberPassword, isPassword = true)
                // Shown only once both fields hold four digits, so no mismatch error appears while
                // the user is still typing.
                if (pin.length == 4 && confirm.length == 4 && pin != confirm) {
                    Spacer(Modifier.height(8.dp))
                    Text("PINs don't match", color = sosRed, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        containerColor = surface1
    )
}
