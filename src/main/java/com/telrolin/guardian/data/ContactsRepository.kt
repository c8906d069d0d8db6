/*
 * Reads and writes one user's emergency contacts in the Firestore subcollection
 * users/{uid}/contacts, as a live stream or a one-time fetch, setting each returned contact's id
 * to its document id.
 */
package com.telrolin.guardian.data

import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.model.EmergencyContact
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class ContactsRepository {
    private val db = FirebaseFirestore.getInstance()

    private fun col(uid: String) =
        db.collection("users").document(uid).collection("contacts")

    /**
     * Sends the whole list on every snapshot; on a listener error snap is null and an empty list
     * is sent, and cancelling collection removes the listener.
     */
    fun contactsFlow(uid: String): Flow<List<EmergencyContact>> = callbackFlow {
        val reg = col(uid).addSnapshotListener { snap, _ ->
            val list = snap?.documents?.mapNotNull {
                it.toObject(EmergencyContact::class.java)?.copy(id = it.id)
            } ?: emptyList()
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    suspend fun getContacts(uid: String): List<EmergencyContact> {
        val snap = col(uid).get().await()
        return snap.documents.mapNotNull {
            it.toObject(EmergencyContact::class.java)?.copy(id = it.id)
        }
    }

    suspend fun upsert(uid: String, contact: EmergencyContact) {
        // With a blank id, Firestore generates the document id, which is stored in the object
        // along with a fresh updatedAt; otherwise the document is overwritten as given and
        // updatedAt is left unchanged.
        if (contact.id.isBlank()) {
            val ref = col(uid).document()
            ref.set(contact.copy(id = ref.id, updatedAt = System.currentTimeMillis())).await()
        } else {
            col(uid).document(contact.id).set(contact).await()
        }
    }

    suspend fun delete(uid: String, contactId: String) {
        col(uid).document(contactId).delete().await()
    }
}
