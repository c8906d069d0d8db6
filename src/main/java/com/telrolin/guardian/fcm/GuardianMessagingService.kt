package com.telrolin.guardian.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telrolin.guardian.MainActivity
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.alerts.AlertNotifier
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.util.Geo

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class GuardianMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Save updated FCM token to user doc
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // Skipped when signed out. The write is not awaited, and Firestore update fails if the
        // user document does not exist.
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .update(mapOf("fcmToken" to token, "updatedAt" to System.currentTimeMillis()))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // A missing or unrecognised type matches no branch and the message is ignored.
        val type = data["type"] ?: ""

        when (type) {
            "sos_near_saved_place" -> {
                val placeName = data["placeName"] ?: "your saved place"
                // Never notify the victim about their own alert.
                val victimUid = data["victimUid"] ?: ""
                val myUid = FirebaseAuth.getInstance().currentUser?.uid
                // A blank victimUid never matches, and neither does a signed-out user (null uid),
                // so the alert is still shown.
                if (victimUid.isNotBlank() && victimUid == myUid) return

                AlertNotifier.showInfo(
                    context = this,
                    title = "Alert near $placeName",
                    body = "An emergency was triggered near $placeName. " +
                        "You may not be there — consider calling or alerting someone nearby."
                )
            }
            "sos_dismiss" -> {
                val alertId = data["alertId"] ?: return
                AlertNotifier.dismiss(this, alertId)
            }

            "sos_nearby" -> {
                // Never notify the victim about their own alert.
                val victimUid = data["victimUid"] ?: ""
                val myUid = FirebaseAuth.getInstance().currentUser?.uid
                if (victimUid.isNotBlank() && victimUid == myUid) return

                val alertId = data["alertId"] ?: return
                val dist = data["distance"] ?: "nearby"
                val speed = data["speedKmh"] ?: "-1"
                val moving = data["moving"] == "true"
                // Speed is appended only when moving is "true" and speedKmh parses as a positive
                // integer; "12.5" or a missing value shows just the distance.
                val distanceText = if (moving && (speed != "-1" && (speed.toIntOrNull() ?: -1) > 0)){
                    dist + " · moving ${speed}km/h"
                } else {
                    dist
                }
                // The broadcast geofence center; falls back to the alert's lat/lng when absent.
                val radiusKm = data["radiusKm"]?.toDoubleOrNull() ?: -1.0
                // With lat/lng and centerLat/centerLng all missing, the center becomes 0,0 and the
                // plausibility check passes.
                val alat = data["lat"]?.toDoubleOrNull() ?: 0.0
                val alng = data["lng"]?.toDoubleOrNull() ?: 0.0
                val lat = data["centerLat"]?.toDoubleOrNull() ?: alat
                val lng = data["centerLng"]?.toDoubleOrNull() ?: alng

                // Display-only confidence check: our location vs the broadcast
                // geofence, with a generous tolerance so we never drop a legit nearby alert.
                if (!plausiblyWithin(lat, lng, radiusKm)) return

                // The notification points at the alert's own lat/lng, not the geofence center used
                // for the check.
                AlertNotifier.showNearbyAlert(
                    context = this,
                    alertId = alertId,
                    victimName = data["victimName"] ?: "Someone",
                    distance = distanceText,
                    lat = alat,
                    lng = alng,
                    moving = moving
                )
            }
            "sos_nearby_stale" -> {
                // No alertId -> nothing to show.
                val alertId = data["alertId"] ?: return
                // Never notify the victim about their own alert.
                val victimUid = data["victimUid"] ?: ""
                val myUid = FirebaseAuth.getInstance().currentUser?.uid
                if (victimUid.isNotBlank() && victimUid == myUid) return

                // The broadcast geofence center; falls back to the alert's lat/lng when absent.
                val alat = data["lat"]?.toDoubleOrNull() ?: 0.0
                val alng = data["lng"]?.toDoubleOrNull() ?: 0.0
                val lat = data["centerLat"]?.toDoubleOrNull() ?: alat
                val lng = data["centerLng"]?.toDoubleOrNull() ?: alng
                val radiusKm = data["radiusKm"]?.toDoubleOrNull() ?: -1.0

                // Display-only confidence check: our location vs the broadcast
                // geofence, with a generous tolerance so we never drop a legit nearby alert.
                if (!plausiblyWithin(lat, lng, radiusKm)) return

                AlertNotifier.showInfo(
                    context = this,
                    title = "Possible emergency near you",
                    body = "An alert was triggered near your last-known area. If you're nearby, turn on GPS to see it and help."
                )
            }
            "admin_broadcast" -> {
                AlertNotifier.showInfo(
                    context = this,
                    title = data["title"] ?: "Guardian announcement",
                    body = data["body"] ?: ""
                )
            }
            "second_victim_nearby" -> {
                // A responder who accepted ONE victim is near ANOTHER active victim at the
                // scene. Tapping opens that alert.
                val alertId = data["alertId"] ?: return
                val name = data["victimName"] ?: "Another person"
                val meters = data["meters"] ?: "?"
                val tap = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK is needed because this starts from a service context; CLEAR_TOP
                    // reuses a running MainActivity rather than stacking another.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("open_alert_id", alertId)
                }
                // The request code is derived from alertId so each alert keeps its own
                // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extra when the same alert
                // repeats.
                val pi = PendingIntent.getActivity(this, ("2v"+alertId).hashCode(), tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                AlertNotifier.showInfo(
                    context = this,
                    title = "Second victim near your response",
                    body = "$name also needs help, only $meters m from the victim you accepted. They're close enough to help one by one — tap to view.",
                    pendingIntent = pi
                )
            }

            "approach_conduct" -> {
                val victimName = data["victimName"] ?: "the person"
                val meters = data["meters"] ?: "?"
                val lone = data["lone"] == "true"
                // The sole-responder warning is appended only when lone is exactly "true".
                AlertNotifier.showInfo(
                    context = this,
                    title = "You're ${meters}m from $victimName — monitored response",
                    body = "Guardian's safety team is monitoring this response and may contact you. Audio is being recorded. " +
                        "Announce yourself by name, keep a respectful distance, and call 112 if not already done." +
                        if (lone) " You are currently the ONLY responder — extra care, you are fully on record." else ""
                )
            }
            // Runs on the victim's phone: tells the victim a responder got close.
            "responder_approach" -> {
                val name = data["responderName"] ?: "A responder"
                val verified = data["verified"] == "true"
                val meters = data["meters"] ?: "?"
                AlertNotifier.showInfo(
                    context = this,
                    title = "$name is ${meters}m away",
                    body = (if (verified) "Verified responder ✓ · " else "") +
                        "They know your location and are coming to help. Their approach is " +
                        "monitored and recorded. If you don't feel safe with them, block them " +
                        "from your SOS screen."
                )
            }
            "sos_resolved" -> {
                // Remove any local notification for that alertId, then show a resolution notice.
                val alertId = data["alertId"] ?: return
                // Dismiss runs before the notice so the active alert notification is gone when the
                // resolution appears.
                AlertNotifier.dismiss(this, alertId)
                // The body comes from the notification payload when there is one.
                AlertNotifier.showInfo(
                    context = this,
                    title = "Emergency cleared",
                    body = message.notification?.body ?: "The person marked themselves safe."
                )
            }
        }
    }

    /**
     * Display-only confidence check: does this device's location fall plausibly inside the
     * broadcast geofence (within 1.5× the radius plus 2 km)? If it does NOT, the caller
     * suppresses the notification and the stored location is overwritten with the real fix.
     *
     * FAIL-OPEN: when no usable fix exists (unknown geofence, no recent last-known fix and no
     * active fix within the timeout) this returns true and we show the alert. Wrapped in
     * try/catch for the same reason: any failure shows it.
     */
    private fun plausiblyWithin(centerLat: Double, centerLng: Double, radiusKm: Double): Boolean {
        return try {
            // Unknown geofence means nothing to check: a non-positive radius (missing radiusKm
            // defaults to -1.0) or a 0,0 center (both coordinates missing) shows the alert.
            if (radiusKm <= 0.0 || (centerLat == 0.0 && centerLng == 0.0)) return true
            // Blocks the calling thread; only the active request below is time-bounded.
            runBlocking {
                // Prefer THIS device's last known fix, but only when it is recent; an
                // out-of-range recent fix suppresses the alert right away.
                val maxFixAgeMs = 15 * 60 * 1000L  // 15 min
                val lastKnown = lastKnownLocation()
                if (lastKnown != null) {
                    val ageMs = System.currentTimeMillis() - lastKnown.time
                    // A negative age (fix timestamp ahead of this clock) counts as not recent,
                    // like one older than 15 min; both fall through to the active request.
                    if (ageMs in 0..maxFixAgeMs) {
                        val dLast = Geo.distanceKm(lastKnown.latitude, lastKnown.longitude, centerLat, centerLng)
                        // Example: radius 3 km gives 1.5 × 3 + 2 = 6.5 km, so a fix 7 km from the
                        // center suppresses the alert.
                        val tolerance = 1.5 * radiusKm + 2.0
                        // A recent fix inside tolerance decides nothing by itself; only an
                        // out-of-range one returns early, otherwise the active fix below settles
                        // it.
                        if (dLast > tolerance) {
                            // Overwrite the stored location with this real fix.
                            selfHealStoredLocation(lastKnown.latitude, lastKnown.longitude)
                            return@runBlocking false
                        }
                    }
                }

                // Active request with a hard timeout so a GPS miss can't stall the caller.
                val fix = withTimeoutOrNull(4_000L) { LocationProvider(applicationContext).current() }
                    ?: return@runBlocking true // no usable location → fail-open (show it)
                // The fix is a latitude/longitude pair, measured against the same tolerance as the
                // last-known fix.
                val d = Geo.distanceKm(fix.first, fix.second, centerLat, centerLng)
                val tolerance = 1.5 * radiusKm + 2.0
                val plausible = d <= tolerance
                if (!plausible) selfHealStoredLocation(fix.first, fix.second)
                plausible
            }
        } catch (_: Exception) {
            // Any exception, including a missing location permission, ends up showing the alert.
            true // fail-open: never suppress on a check failure
        }
    }

    /** Newest last-known fix over all enabled providers, no active request. Returns null if none. */
    private fun lastKnownLocation(): Location? = try {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are queried; one refusing with SecurityException is skipped. No
        // fixes at all gives null.
        lm.getProviders(true)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: SecurityException) { null } }
            .maxByOrNull { it.time }
    } catch (_: Exception) { null }

    /**
     * Overwrites the signed-in user's stored location with the given fix.
     * Best-effort; any failure is swallowed.
     */
    private fun selfHealStoredLocation(lat: Double, lng: Double) {
        try {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            // Blocks until the repository write returns; a missing uid skips the write.
            runBlocking { ServiceLocator.userRepo.updateLocation(uid, lat, lng) }
        } catch (_: Exception) { /* best-effort */ }
    }
}
