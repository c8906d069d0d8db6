/*
 * Holds user, guardian and alert counts, each defaulting to zero.
 */
package com.telrolin.guardian.model

data class AdminStats(
    val totalUsers: Int = 0,
    val verifiedUsers: Int = 0,
    val guardiansActive: Int = 0,
    val activeAlerts: Int = 0,
    val totalAlertsAllTime: Int = 0
)
