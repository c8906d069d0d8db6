/*
 * Immutable value holder whose properties all have defaults, so it can be built with no arguments.
 */
package com.telrolin.guardian.viewmodel

data class ResponderInfo(
    val uid: String = "",
    val name: String = "",
    val distanceKm: Double = -1.0,
    val message: String = "",
    val verified: Boolean = false,
    val acceptedAt: Long = 0L
)
