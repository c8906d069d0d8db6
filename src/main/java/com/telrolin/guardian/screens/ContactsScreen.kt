/*
 * Shows the emergency contacts held by ContactsViewModel and lets the user add, edit, delete and
 * test-message them. ContactsScreen collects the view model's contact flow and keeps two pieces of
 * dialog state: editing, which is the contact being changed or null for a new one, and showEditor.
 * The floating button and each row's edit button set these two values and open ContactEditor,
 * which hands its result to vm.save and closes. Delete goes straight to vm.delete by id. The test
 * action calls EmergencyMessenger.sendSms inside the click handler and reports the returned count
 * through the snackbar.
 */
package com.telrolin.guardian.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.model.EmergencyContact
import com.telrolin.guardian.notify.EmergencyMessenger
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.ContactsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(onBack: () -> Unit, onOpenSettings: () -> Unit) {
    // viewModel() returns the instance owned by the nearest ViewModelStoreOwner, so the contact
    // list outlives recomposition, while the remembered dialog state below is reset when this
    // composable leaves composition.
    val vm: ContactsViewModel = viewModel()
    val contacts by vm.contacts.collectAsState()
    // A null value opens the editor in add mode; a non-null contact becomes the editor's initial
    // value, so the saved copy keeps every field the dialog does not edit, such as id.
    var editing by remember { mutableStateOf<EmergencyContact?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The host state is remembered so that queued and showing messages are not lost on
    // recomposition.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ContactsTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bgBlack, titleContentColor = textHigh
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { editing = null; showEditor = true },
                containerColor = blueElectric
            ) {
                AddIcon()
            }
        },
        containerColor = bgBlack
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            Text(
                "These people are alerted by SMS with your live location when you trigger an SOS.",
                color = textMid,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 12.dp)
            )

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The empty hint is an ordinary list item, so the test-SMS button and the settings
                // footer still appear below it when there are no contacts.
                if (contacts.isEmpty()) item {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No contacts yet — tap + to add", color = textDim)
                    }
                }
                // Keying rows by id keeps each row bound to its contact when others are inserted
                // or deleted; LazyColumn throws if two contacts share an id.
                items(contacts, key = { it.id }) { c ->
                    ContactRow(
                        c = c,
                        onEdit = { editing = c; showEditor = true },
                        onDelete = { vm.delete(c.id) }
                    )
                }
                // The action gets the list from the latest emission, so a test always targets the
                // contacts currently shown.
                item { ContactsActions(scope, context, snackbar, contacts) }
                item { ContactsFooter(onOpenSettings) }
            }
        }
    }

    // The editor keeps its field state with remember and no key, so it starts again from initial
    // each time showEditor turns true, and a cancel discards the typed text.
    if (showEditor) {
        ContactEditor(
            initial = editing,
            onDismiss = { showEditor = false },
            onSave = {
                vm.save(it)
                showEditor = false
            }
        )
    }
}

@Composable
private fun ContactRow(c: EmergencyContact, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The order of modifiers matters: padding before background leaves a gap between cards, and
    // padding after border spaces the text inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .background(surface1, RoundedCornerShape(14.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the two icon buttons leave, which keeps
        // the buttons pinned to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // A blank name is shown as "Unnamed", and the relation line is left out when blank, so
            // a row has two or three lines.
            Text(
                c.name.ifBlank { "Unnamed" }, color = textHigh,
                fontWeight = FontWeight.SemiBold
            )
            Text(c.phone, color = textMid, style = MaterialTheme.typography.bodyMedium)
            if (c.relation.isNotBlank()) {
                Text(c.relation, color = sky, style = MaterialTheme.typography.labelMedium)
            }
        }
        IconButton(onClick = onEdit) { EditIcon() }
        IconButton(onClick = onDelete) { DeleteIcon() }
    }
}

@Composable
private fun ContactEditor(
    initial: EmergencyContact?,
    onDismiss: () -> Unit,
    onSave: (EmergencyContact) -> Unit
) {
    var name by remember { mutableStateOf(initial?.name ?: "") }
    var phone by remember { mutableStateOf(initial?.phone ?: "") }
    var relation by remember { mutableStateOf(initial?.relation ?: "") }
    // A new contact starts with SMS alerting switched on; an existing one shows its stored choice.
    var bySms by remember { mutableStateOf(initial?.notifyBySms ?: true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave((initial ?: EmergencyContact()).copy(
                name = name.trim(), phone = phone.trim(), relation = relation.trim(),
                notifyBySms = bySms
            )) }) { SaveLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { DismissLabel() } },
        title = { Text(if (initial == null) "Add contact" else "Edit contact", color = textHigh) },
        text = {
            Column {
                GField(value = name, onValueChange = { name = it }, label = "Name")
                Spacer(Modifier.height(10.dp))
                GField(
                    value = phone, onValueChange = { phone = it },
                    label = "Phone (with country code, e.g. +91…)",
                    keyboardType = KeyboardType.Phone
                )
                Spacer(Modifier.height(10.dp))
                GField(value = relation, onValueChange = { relation = it }, label = "Relation (optional)")
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = bySms,
                        onCheckedChange = { bySms = it },
                        colors = CheckboxDefaults.colors(checkedColor = blueElectric)
                    )
                    Text("Alert by SMS", color = textMid)
                }
            }
        },
        containerColor = surface1
    )
}

@Composable
private fun ContactsTitle() = Text("Emergency contacts", fontWeight = FontWeight.SemiBold)

@Composable
private fun AddIcon() = Icon(Icons.Rounded.Add, contentDescription = "Add contact", tint = Color.White)

@Composable
private fun EditIcon() = Icon(Icons.Rounded.Edit, contentDescription = "Edit", tint = textMid)

@Composable
private fun DeleteIcon() = Icon(Icons.Rounded.Delete, contentDescription = "Delete", tint = textMid)

@Composable
private fun SaveLabel() = Text("Save", color = blueElectric)

@Composable
private fun DismissLabel() = Text("Cancel", color = textMid)

/** Sends a test text to the contacts marked "Alert by SMS" and reports the result. */
@Composable
private fun ContactsActions(
    scope: CoroutineScope,
    context: Context,
    snackbar: SnackbarHostState,
    contacts: List<EmergencyContact>
) {
    // sendSms runs synchronously on the click, before the coroutine starts, and its return value
    // decides the message: -2 shows the permission text, and a result of 3 shows "Test SMS sent to
    // 3 contact(s)".
    TextButton(onClick = {
        val sent = EmergencyMessenger.sendSms(
            context, contacts, "Test from Guardian: you are one of my emergency contacts."
        )
        scope.launch {
            // showSnackbar suspends until the message is dismissed or times out, so it runs in the
            // screen's scope, which is cancelled when ContactsScreen leaves composition.
            snackbar.showSnackbar(
                if (sent == -2) "SMS permission not granted" else "Test SMS sent to $sent contact(s)"
            )
        }
    }) { Text("Send test SMS", color = sky) }
}

@Composable
private fun ContactsFooter(onOpenSettings: () -> Unit) {
    // The footer only navigates through onOpenSettings and changes no contact data.
    TextButton(onClick = onOpenSettings) { Text("SOS PIN and Quiet SOS are in Settings", color = textDim) }
}
