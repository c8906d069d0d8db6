package com.telrolin.guardian.model

import java.util.UUID

/** A danger zone the user marked; entering it starts the "are you safe?" prompt. */
data class Hotspot(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val radiusMeters: Int = 200,
)
