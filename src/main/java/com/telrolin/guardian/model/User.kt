package com.telrolin.guardian.model

/**
 * A user's profile record.
 */
data class User(
    val uid: String = "",
    val guardianId: String = "",
    val name: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val guardianMode: Boolean = true,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val fcmToken: String = "",
    val sosEnabled: Boolean = true,
    val locationUpdatedAt: Long = 0L,
    val termsAcceptedAt: Long = 0L,
    val responderStatus: String = "",
    val phoneNumber: String = "",
    val phoneVerified: Boolean = false,
    val legalName: String = "",
    val kycProvider: String = "",
    val kycRef: String = "",
    val kycVerifiedAt: Long = 0L,
    val responderStrikes: Int = 0,
    val responderBanned: Boolean = false,
    val savedLocations: List<SavedPlace> = emptyList(),
    val privacyConsentAccepted: Boolean = false,
    val privacyAcceptedAt: Long = 0L,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    // A banned user can never respond.
    // Otherwise only a verified responder (responderStatus "verified") can.
    val canRespond: Boolean get() = !responderBanned && responderStatus == "verified"
}
