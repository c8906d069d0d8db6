package com.telrolin.guardian.model

import com.google.firebase.firestore.Exclude

/**
 * Represents an SOS alert.
 */
data class SosAlert(
    val alertId: String = "",
    val victimUid: String = "",
    val victimName: String = "",
    val guardianId: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val status: String = "active",
    val startedAt: Long = 0L,
    val updatedAt: Long = 0L,
    val segments: List<String> = emptyList(),
    val witnessSegments: List<String> = emptyList(),
    val segmentsCount: Long = 0L,
    val witnessCount: Long = 0L,
    val responders: List<Map<String, Any>> = emptyList(),
    val responderUids: List<String> = emptyList(),
    val battery: Int = -1,
    val network: String = "",
    val speedKmh: Double = -1.0,
    val bearing: Double = -1.0,
    val accuracyM: Double = -1.0,
    val alertType: String = "victim",
    val relatedAlertId: String = "",
    val audioStatus: String = "",
    // Victim movement state: true = moving, false = stationary.
    val moving: Boolean = false,
    // Current alert radius (km).
    val currentRadiusKm: Double = 0.0,
    // Moving-vehicle tracking fields; null when absent.
    val mv: Map<String, Any>? = null,
    // Origin coordinates; 0.0 when unset.
    val originLat: Double = 0.0,
    val originLng: Double = 0.0,
    val safeConfirms: List<Map<String, Any>> = emptyList(),
    val blockedUids: List<String> = emptyList(),
    val blockPinFailures: List<Map<String, Any>> = emptyList(),
    val responderConcerns: List<Map<String, Any>> = emptyList(),
    val falseAlarm: Boolean = false
) {
    // Not persisted to Firestore.
    @get:Exclude @set:Exclude var distanceKm: Double = -1.0
}
