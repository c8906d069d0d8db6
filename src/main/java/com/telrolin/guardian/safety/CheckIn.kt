package com.telrolin.guardian.safety

import android.content.Context

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.notify.EmergencyMessenger

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * "I'm safe" confirmation SMS to the user's emergency contacts.
 */
object CheckIn {

    /**
     * @param context       app context
     * @param uid           signed-in user id (to load the contact list)
     * @param userName      sender display name
     * @return result of sending the SMS, 0 if there are no contacts, -1 on error
     */
    suspend fun imSafe(context: Context, uid: String, userName: String): Int = try {
        // Contacts: repository → short wait and retry → first Flow emission → give up (0).
        var contacts = ServiceLocator.contactsRepo.getContacts(uid)
        // An empty first read gets one retry after 400 ms.
        if (contacts.isEmpty()) {
            delay(400)
            contacts = ServiceLocator.contactsRepo.getContacts(uid)
        }
        if (contacts.isEmpty()) {
            contacts = try {
                // Waits at most 2.5 s for the first emission. A timeout or error gives an empty
                // list, so the call returns 0.
                withTimeout(2_500L) {
                    ServiceLocator.contactsRepo.contactsFlow(uid).first()
                }
            } catch (_: Exception) { emptyList() }
        }
        if (contacts.isEmpty()) {
            0
        } else {
            // If the location lookup fails or returns null, the SMS is still sent, just without a
            // map link.
            val loc = try { LocationProvider(context).current() } catch (_: Exception) { null }
            // For example, (12.5, 77.6) gives "...maps?q=12.5,77.6".
            val link = loc?.let { "https://www.google.com/maps?q=${it.first},${it.second}" } ?: ""
            val body = buildString {
                append("✅ I'm safe — just checking in.")
                append("\n${userName.ifBlank { "Guardian user" }}")
                if (link.isNotBlank()) append("\nMy location: $link")
                append("\n— via TelroLin Guardian")
            }
            EmergencyMessenger.sendSms(context, contacts, body)
        }
    } catch (_: Exception) {
        -1
    }
}
