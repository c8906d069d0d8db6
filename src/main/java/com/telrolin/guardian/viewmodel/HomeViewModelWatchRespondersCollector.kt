package com.telrolin.guardian.viewmodel

import android.app.Application
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.safety.LiveSosFlag
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects alert updates. Once the active alert is marked resolved, clears the live SOS flag,
 * stops the timer, resets the UI state and stops collecting; otherwise refreshes responder info.
 */
internal class HomeViewModelWatchRespondersCollector<T>(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope
) : FlowCollector<SosAlert?> {
    override suspend fun emit(value: SosAlert?) {
        // Only a resolved update for the alert currently shown ends the session; other updates
        // fall through to the checks below.
        if (value != null && value.status == "resolved" && viewModel._ui.value.active &&
            viewModel._ui.value.alertId == value.alertId
        ) {
            // A failure clearing the flag is ignored so the timer stop and UI reset still run.
            try { LiveSosFlag.clear(viewModel.getApplication<Application>()) } catch (_: Exception) {}
            viewModel.timer?.cancel()
            viewModel._ui.value = SosUiState()
                .copy(
                    resolvedMessage = if (value.falseAlarm) {
                        "Alert cancelled."
                    } else {
                        "Alert closed. Stay safe."
                    }
                )
            // Cancelling the scope stops this collector, and the return skips the refresh for this
            // final value.
            scope.cancel()
            return
        }
        if (value == null) return
        if (!viewModel._ui.value.active) return
        // A position of (0,0) is treated as missing, so the last shown location is kept for both
        // coordinates.
        val vLat = if (value.lat.toDouble() == 0.0 && value.lng.toDouble() == 0.0) {
            viewModel._ui.value.lat
        } else {
            value.lat
        }
        val vLng = if (value.lat.toDouble() == 0.0 && value.lng.toDouble() == 0.0) {
            viewModel._ui.value.lng
        } else {
            value.lng
        }
        // -1 means no responder has a usable location.
        var nearest = -1.0
        var latestMsg = ""
        var latestAt = 0L
        val respList = ArrayList<ResponderInfo>()

        for (r in value.responders) {
            val rLat = (r["lat"] as? Number)?.toDouble() ?: 0.0
            val rLng = (r["lng"] as? Number)?.toDouble() ?: 0.0
            var dKm = -1.0
            if (rLat != 0.0 || rLng != 0.0) {
                dKm = Geo.distanceKm(vLat, vLng, rLat, rLng)
                if (nearest < 0 || dKm < nearest) nearest = dKm
            }
            val msg = (r["message"] as? String) ?: ""
            val accAt = (r["acceptedAt"] as? Number)?.toLong() ?: 0L
            // Using >= lets a later responder win ties on acceptedAt, and lets a message with
            // acceptedAt 0 count while nothing newer has been seen.
            if (msg.isNotBlank() && accAt >= latestAt) {
                latestAt = accAt
                latestMsg = msg
            }
            respList.add(
                ResponderInfo(
                    uid = (r["uid"] as? String) ?: "",
                    name = (r["name"] as? String) ?: "Responder",
                    distanceKm = dKm,
                    message = msg,
                    verified = (r["verified"] as? Boolean) ?: false,
                    acceptedAt = accAt,
                )
            )
        }

        if (respList.size > 1) {
            // Unknown distances (-1) sort last; sortBy is stable, so equal distances keep their
            // input order.
            respList.sortBy { if (it.distanceKm < 0) Double.MAX_VALUE else it.distanceKm }
        }

        // segmentCount takes the larger of the two counts, e.g. segmentsCount 3 with 5 segments
        // listed shows 5.
        viewModel._ui.value = viewModel._ui.value
            .copy(
                responderCount =
                    value.responders.size,
                nearestResponderKm =
                    nearest,
                latestResponderMessage =
                    latestMsg,
                topResponders =
                    respList,
                lat = vLat,
                lng = vLng,
                isMoving = value.moving,
                currentRadiusKm =
                    value.currentRadiusKm,
                segmentCount =
                    maxOf(
                        value.segmentsCount,
                        value.segments.size
                    ),
                acceptedCount =
                    value.responders.size,
                mv = value.mv ?: emptyMap(),
                pendingSafe =
                    value.status ==
                            "pending_safe"
            )
    }
}
