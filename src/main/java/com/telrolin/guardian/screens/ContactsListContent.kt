package com.telrolin.guardian.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telrolin.guardian.model.EmergencyContact
import com.telrolin.guardian.viewmodel.ContactsViewModel
import kotlinx.coroutines.CoroutineScope

private class ContactsListContent(
    private val contacts: State<List<EmergencyContact>>,
    private val editing: MutableState<EmergencyContact?>,
    private val showEditor: MutableState<Boolean>,
    private val vm: ContactsViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbar: SnackbarHostState,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Keys must be unique across the list, since Compose rejects duplicate keys; they tie each
        // row's state to its contact when rows move or are deleted.
        listScope.items(contacts.value, key = { contactKey(it) }) { c ->
            ContactRow(
                c,
                // The editor callback is kept across recompositions for the same contact
                remember(c) { { openEditor(c, editing, showEditor) } },
                { deleteContact(vm, c) },
            )
        }
        // These items follow the rows and are added even when the list is empty.
        listScope.item { ContactsActions(scope, context, snackbar, contacts) }
        listScope.item { ContactsFooter() }
    }
}

private fun openEditor(
    contact: EmergencyContact?,
    editing: MutableState<EmergencyContact?>,
    showEditor: MutableState<Boolean>,
) {
    // Set the contact before showing the editor, so it opens on this contact rather than the
    // previous one.
    editing.value = contact
    showEditor.value = true
}

private fun deleteContact(vm: ContactsViewModel, contact: EmergencyContact) {
    vm.delete(contact)
}
