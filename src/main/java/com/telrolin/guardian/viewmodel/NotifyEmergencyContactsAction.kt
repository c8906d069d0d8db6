package com.telrolin.guardian.viewmodel

import android.app.Application

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.User
import com.telrolin.guardian.notify.EmergencyMessenger

/**
 * Texts the user's emergency contacts a message with a tracking link and reports the
 * outcome in the UI state.
 */
class NotifyEmergencyContactsAction(
    private val user: User,
    private val viewModel: HomeViewModel,
    private val alertId: String,
    private val lat: Double,
    private val lng: Double,
) {
    /**
     * smsSent ends as -1 if any lookup or send throws, 0 with no contacts, else the sendSms
     * result; only that last path sets a flash.
     */
    suspend fun run() {
        val contacts = try { ServiceLocator.contactsRepo.getContacts(user.uid) } catch (_: Exception) {
            viewModel._ui.value = viewModel._ui.value.copy(smsSent = -1); return
        }
        if (contacts.isEmpty()) { viewModel._ui.value = viewModel._ui.value.copy(smsSent = 0); return }
        try {
            val cfg = ServiceLocator.configRepo.getConfig()
            // A blank base URL is passed to trackingLink as null.
            val link = EmergencyMessenger.trackingLink(alertId, lat, lng, cfg.liveTrackingBaseUrl.ifBlank { null })
            val body = EmergencyMessenger.buildMessage(user.name, link, cfg.sosMessage)
            val sms = EmergencyMessenger.sendSms(viewModel.getApplication<Application>(), contacts, body)
            // -2: SMS could not go out until the user allows it.
            val text = when {
                sms == -2 -> "Family NOT notified \u2014 tap Allow on the SMS banner, then re-trigger"
                // Zero, and negatives other than -2, get the generic failure text.
                sms > 0 -> "SMS sent to $sms emergency contact(s)"
                else -> "Could not send family SMS"
            }
            viewModel._ui.value = viewModel._ui.value.copy(smsSent = sms, flash = text)
        } catch (_: Exception) {
            viewModel._ui.value = viewModel._ui.value.copy(smsSent = -1)
        }
    }
}
