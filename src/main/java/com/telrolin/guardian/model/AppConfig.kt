/*
 * Groups emergency phone numbers, alert radius and expansion limits in kilometres, the SOS message
 * and countdown, feature switches, location age limits and ring timing into one immutable value
 * with defaults.
 */
package com.telrolin.guardian.model

/**
 * Every parameter has a default, so AppConfig() builds a complete value, and copy can change
 * single fields while keeping the rest.
 */
data class AppConfig(
    val policeNumber: String = "100",
    val ambulanceNumber: String = "108",
    val womenHelpline: String = "1091",
    val emergencyNumber: String = "112",
    val alertRadiusKm: Double = 1.0,
    val expansionStartKm: Double = 1.0,
    val expansionMaxKm: Double = 10.0,
    val sosMessage: String = "Emergency! I need help. This is my live location.",
    val liveTrackingBaseUrl: String = "",
    val appName: String = "Guardian",
    val tagline: String = "You're protected",
    val sosCountdownSeconds: Int = 5,
    val witnessEnabled: Boolean = true,
    val hotspotsEnabled: Boolean = true,
    val bannerMessage: String = "",
    val alertSoundUrl: String = "",
    val staleLocationMinutes: Int = 30,
    val maxLocationAgeHours: Int = 12,
    val minResponders: Int = 3,
    val reportedPlacesEnabled: Boolean = true,
    val ringWatchEnabled: Boolean = true,
    val ringConfirmWindowSec: Int = 180,
    val ringAlarmSeconds: Int = 10,
    val updatedAt: Long = 0L,
)
