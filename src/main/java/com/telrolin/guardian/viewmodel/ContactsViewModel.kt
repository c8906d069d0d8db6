/*
 * Exposes the signed-in user's emergency contacts as a StateFlow and forwards saves and deletes to
 * the contacts repository. The list is filled only from the repository's flow, which is collected
 * once in init. Save and delete run in the background and do not touch the list directly, so the
 * list changes only when the stored data changes.
 */
package com.telrolin.guardian.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.EmergencyContact

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ContactsViewModel : ViewModel() {
    private val repo = ServiceLocator.contactsRepo
    private val auth = ServiceLocator.authRepo

    private val _contacts = MutableStateFlow<List<EmergencyContact>>(emptyList())
    val contacts: StateFlow<List<EmergencyContact>> = _contacts

    init {
        // With no uid at construction, contacts stays empty for this ViewModel's lifetime, even
        // after a later sign-in.
        auth.uid?.let { uid ->
            repo.contactsFlow(uid).onEach { _contacts.value = it }.launchIn(viewModelScope)
        }
    }

    fun save(contact: EmergencyContact) {
        // Without a signed-in uid the call silently does nothing.
        val uid = auth.uid ?: return
        viewModelScope.launch {
            try {
                repo.upsert(uid, contact)
            } catch (e: Exception) {
                // Failures are ignored; the contacts flow reflects the stored state.
            }
        }
    }

    fun delete(contactId: String) {
        val uid = auth.uid ?: return
        viewModelScope.launch {
            try {
                repo.delete(uid, contactId)
            } catch (e: Exception) {
                // Failures are ignored; the contacts flow reflects the stored state.
            }
        }
    }
}
