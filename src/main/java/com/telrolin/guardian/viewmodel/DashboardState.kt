/*
 * Dashboard counts and alert lists; loading starts true so the UI shows progress until the first
 * load finishes.
 */
package com.telrolin.guardian.viewmodel

import com.telrolin.guardian.model.SosAlert

data class DashboardState(
    val loading: Boolean = true,
    val mySosCount: Int = 0,
    val helpedCount: Int = 0,
    val evidenceCount: Int = 0,
    val respondersWhoCameForMe: Int = 0,
    val myAlerts: List<SosAlert> = emptyList(),
    val helpedAlerts: List<SosAlert> = emptyList()
)
