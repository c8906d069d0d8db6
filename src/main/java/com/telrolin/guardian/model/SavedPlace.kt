package com.telrolin.guardian.model

import java.util.UUID

/** A place the user watches (see User.savedLocations). */
data class SavedPlace(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val radiusKm: Double = 1.0
)
