/*
 * Builds dashboard statistics from the user's own SOS alerts, the alerts they helped with, and the
 * locally stored recordings. load runs the fetches one after another in a single coroutine. It
 * then publishes one complete DashboardState, and the UI sees nothing new until load is called.
 */
package com.telrolin.guardian.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.data.RecordingsRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DashboardViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state

    fun load() {
        // With no uid, the state keeps loading = true and is never updated.
        val uid = ServiceLocator.authRepo.uid ?: return
        viewModelScope.launch {
            try {
                val mine = ServiceLocator.sosRepo.myAlerts(uid)
                val helped = ServiceLocator.sosRepo.helpedAlerts(uid)
                val evidence = RecordingsRepository(getApplication()).list().size
                // Counts responder entries across all of the user's own alerts; for example, two
                // alerts with 3 and 1 responders give 4.
                val cameForMine = mine.sumOf { it.responders.size }
                _state.value = DashboardState(
                    loading = false,
                    mySosCount = mine.size,
                    helpedCount = helped.size,
                    evidenceCount = evidence,
                    respondersWhoCameForMe = cameForMine,
                    myAlerts = mine,
                    helpedAlerts = helped
                )
            } catch (e: Exception) {
                // If any fetch fails, the earlier counts and lists are kept and only loading is
                // cleared.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }
}
