package com.telrolin.guardian.location

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager

/** Device health sent with each live position. */
object Telemetry {
    /** Speed in km/h, bearing in degrees and accuracy in metres; -1.0 for what the fix lacks. */
    fun fromLocation(l: Location): Triple<Double, Double, Double> = Triple(
        if (l.hasSpeed()) l.speed * 3.6 else -1.0,
        if (l.hasBearing()) l.bearing.toDouble() else -1.0,
        if (l.hasAccuracy()) l.accuracy.toDouble() else -1.0,
    )

    /** Battery charge 0-100, or -1 when unknown. */
    fun batteryPercent(ctx: Context): Int = try {
        ctx.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 } ?: -1
    } catch (_: Exception) { -1 }

    /** "wifi", "cellular", "ethernet", "other" or "none". */
    fun networkType(ctx: Context): String = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    } catch (_: Exception) { "none" }
}
