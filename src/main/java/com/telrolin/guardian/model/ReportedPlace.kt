package com.telrolin.guardian.model

import com.google.firebase.firestore.Exclude

/**
 * A community-reported place (reported_places). It stays "pending" until an admin approves it;
 * only approved places are shown to others.
 */
data class ReportedPlace(
    val id: String = "",
    val name: String = "",
    val reason: String = "",
    val note: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val radiusKm: Double = 0.0,
    val reporterUid: String = "",
    val status: String = "pending",
    val createdAt: Long = 0L,
    val approvedAt: Long = 0L,
) {
    @get:Exclude val isApproved: Boolean get() = status == "approved"

    companion object {
        val REASONS = listOf("Harassment", "Theft", "Poor lighting", "Stalking", "Unsafe crowd", "Other")
    }
}
