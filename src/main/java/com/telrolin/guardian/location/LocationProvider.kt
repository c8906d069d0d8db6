package com.telrolin.guardian.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The device position through the platform [LocationManager] (GPS, else network). */
class LocationProvider(context: Context) {
    private val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(lm)

    /** Newest last-known fix over the enabled providers; null without one or without permission. */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? = try {
        lm.getProviders(true)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: SecurityException) { null } }
            .maxByOrNull { it.time }
    } catch (_: Exception) { null }

    fun lastKnown(): Pair<Double, Double>? = lastKnownLocation()?.let { it.latitude to it.longitude }

    /** A new one-shot fix, waiting at most 10 s; null when none arrives or permission is missing. */
    @SuppressLint("MissingPermission")
    suspend fun freshFix(): Location? {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { try { lm.isProviderEnabled(it) } catch (_: Exception) { false } } ?: return null
        return withTimeoutOrNull(10_000L) {
            suspendCancellableCoroutine { cont ->
                val cancel = CancellationSignal()
                cont.invokeOnCancellation { cancel.cancel() }
                try {
                    LocationManagerCompat.getCurrentLocation(lm, provider, cancel, { it.run() }) { loc ->
                        if (cont.isActive) cont.resume(loc)
                    }
                } catch (_: SecurityException) { cont.resume(null) }
            }
        }
    }

    /** A last-known fix under two minutes old, else a fresh fix, else any last-known fix. */
    suspend fun currentFull(): Location? {
        val last = lastKnownLocation()
        if (last != null && System.currentTimeMillis() - last.time < 120_000L) return last
        return freshFix() ?: last
    }

    suspend fun current(): Pair<Double, Double>? = currentFull()?.let { it.latitude to it.longitude }
}
