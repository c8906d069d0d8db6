package com.telrolin.guardian.model

/**
 * An emergency contact, stored under users/{uid}/contacts. Defaults give Firestore a no-argument
 * constructor.
 */
data class EmergencyContact(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val relation: String = "",
    val notifyBySms: Boolean = true,
    val updatedAt: Long = 0L
)
