/*
 * Holds the SOS screen's state as one immutable value with a default for every field, so
 * SosUiState() alone gives a snapshot with active false and acceptedCount, elapsedSec and
 * segmentsUploaded at zero.
 */
package com.telrolin.guardian.viewmodel

/**
 * As a data class, updates go through copy(), and equality compares every field, including the
 * responders list and the mvState map.
 */
data class SosUiState(
    val active: Boolean = false,
    val pendingSafe: Boolean = false,
    val acceptedCount: Int = 0,
    val nearestKm: Double = -1.0,
    val responderMessage: String = "",
    val responders: List<ResponderInfo> = emptyList(),
    val alertId: String? = null,
    val elapsedSec: Int = 0,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val segmentsUploaded: Int = 0,
    val responderCount: Int = 0,
    val locationOn: Boolean = false,
    val recordingOn: Boolean = false,
    val contactsNotified: Int = -99,
    val moving: Boolean = false,
    val radiusKm: Double = 0.0,
    val mvState: Map<String, Any> = emptyMap(),
    val askFeedback: Boolean = false,
    val feedbackAlertId: String? = null,
    val message: String? = null
)
