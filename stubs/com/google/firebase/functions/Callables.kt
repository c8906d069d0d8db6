// Stand-in for the app's Cloud Functions backend (not served by any registry here): the callables
// SosRepository and UserRepository call, computed from the in-memory Firestore stand-in (documents
// as the app writes them: sos_alerts/{id}, users/{uid}, config/global) and the signed-in user.
// Responders' actions append to ops_events, carrying the fields that AdminRepository.OpsEvent
// reads, for the admin feed.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

internal object Callables {
    private const val SAFE_RADIUS_M = 300.0            // confirmSafeAtScene: furthest a responder may be
    private const val SAFE_CONFIRMATIONS = 3           // confirmations that turn an alert pending_safe
    private const val SECOND_VICTIM_RADIUS_M = 2_000.0 // nearbySecondVictims: around the accepted alert
    private const val NEARBY_RADIUS_KM = 10.0          // nearbyAlerts, unless config/global sets expansionMaxKm

    private val db get() = FirebaseFirestore.getInstance()
    private val alerts get() = db.collection("sos_alerts")

    /**
     * A caller with no signed-in user is refused before any name is looked up, so even an unknown
     * name then fails UNAUTHENTICATED rather than NOT_FOUND; deployed callables still run for a
     * caller who is not signed in and simply get no auth context.
     */
    fun call(name: String, data: Map<*, *>): Any? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: fail(Code.UNAUTHENTICATED, "The function must be called while authenticated.")
        return synchronized(db.lock) {
            when (name) {
                "acceptAlert" -> acceptAlert(uid, data)
                "withdrawAlert" -> withdrawAlert(uid, data)
                "updateResponderMessage" -> updateResponderMessage(uid, data)
                "confirmSafeAtScene" -> confirmSafeAtScene(uid, data)
                "reactivateAlert" -> reactivateAlert(uid, data)
                "alertPreview" -> alertPreview(uid, data)
                "nearbyAlerts" -> nearbyAlerts(uid, data)
                "nearbySecondVictims" -> nearbySecondVictims(uid, data)
                "reportResponderConcern" -> reportResponderConcern(uid, data)
                "syncResponderLocation" -> syncResponderLocation(uid, data)
                "syncPhoneVerification" -> syncPhoneVerification(uid)
                else -> fail(Code.NOT_FOUND, "Function $name is not deployed.")
            }
        }
    }

    // ---- callables ----

    private fun acceptAlert(uid: String, data: Map<*, *>): Any {
        val alert = alert(data)
        if (alert.victimUid == uid) fail(Code.FAILED_PRECONDITION, "You cannot respond to your own alert.")
        if (!alert.live) fail(Code.FAILED_PRECONDITION, "This alert is no longer active.")
        if (uid in alert.strings("blockedUids")) fail(Code.PERMISSION_DENIED, "The victim has blocked you from this alert.")
        val me = profile(uid)
        if (me["responderBanned"] == true) fail(Code.PERMISSION_DENIED, "You are suspended from responding.")
        val (lat, lng) = point(data) ?: point(me) ?: (0.0 to 0.0)
        val now = System.currentTimeMillis()
        val responders = alert.maps("responders")
        val existing = responders.firstOrNull { it["uid"] == uid }
        val entry = LinkedHashMap(existing ?: mapOf("acceptedAt" to now, "message" to ""))
        entry += mapOf(
            "uid" to uid, "name" to name(uid, me), "phone" to (me["phoneNumber"] as? String ?: ""),
            "verified" to (me["responderStatus"] == "verified"), "lat" to lat, "lng" to lng, "locationAt" to now,
        )
        val updated = if (existing == null) responders + entry else responders.map { if (it["uid"] == uid) entry else it }
        alert.ref.update(mapOf("responders" to updated, "responderUids" to (alert.strings("responderUids") + uid).distinct())).check()
        if (existing == null) opsEvent("accepted", alert, uid, me, metres(lat, lng, alert), "")
        return mapOf("ok" to true, "responderCount" to updated.size)
    }

    private fun withdrawAlert(uid: String, data: Map<*, *>): Any {
        val alert = alert(data)
        val removed = uid in alert.strings("responderUids")
        if (removed) {
            alert.ref.update(mapOf(
                "responders" to alert.maps("responders").filter { it["uid"] != uid },
                "responderUids" to alert.strings("responderUids") - uid,
            )).check()
            opsEvent("withdrew", alert, uid, profile(uid), -1, "")
        }
        return mapOf("ok" to true, "removed" to removed)
    }

    private fun updateResponderMessage(uid: String, data: Map<*, *>): Any {
        val alert = responderAlert(uid, data)
        val message = (data["message"] as? String).orEmpty().trim().take(240)
        val now = System.currentTimeMillis()
        alert.ref.update("responders", alert.maps("responders").map {
            if (it["uid"] == uid) it + mapOf("message" to message, "messageAt" to now) else it
        }).check()
        return mapOf("ok" to true)
    }

    private fun confirmSafeAtScene(uid: String, data: Map<*, *>): Any {
        val alert = responderAlert(uid, data)
        if (!alert.live) fail(Code.FAILED_PRECONDITION, "This alert is no longer active.")
        val me = profile(uid)
        val (lat, lng) = point(data) ?: point(me)
            ?: fail(Code.FAILED_PRECONDITION, "LOCATION_UNKNOWN: your location is not known.")
        val metres = metres(lat, lng, alert)
        if (metres > SAFE_RADIUS_M) {
            fail(Code.FAILED_PRECONDITION, "TOO_FAR: you are $metres m from the victim; confirm within ${SAFE_RADIUS_M.toInt()} m.")
        }
        val now = System.currentTimeMillis()
        var confirms = alert.maps("safeConfirms")
        if (confirms.none { it["uid"] == uid }) {
            confirms = confirms + mapOf("uid" to uid, "name" to name(uid, me), "at" to now, "lat" to lat, "lng" to lng, "distanceM" to metres)
            val changes = mutableMapOf<String, Any?>("safeConfirms" to confirms)
            if (confirms.size >= SAFE_CONFIRMATIONS && alert.string("status") == "active") {
                changes += mapOf("status" to "pending_safe", "pendingSafeAt" to now, "updatedAt" to now)
            }
            alert.ref.update(changes).check()
            opsEvent("safe_confirmed", alert, uid, me, metres, "")
        }
        return mapOf("count" to confirms.size)
    }

    private fun reactivateAlert(uid: String, data: Map<*, *>): Any {
        val alert = alert(data)
        if (alert.victimUid != uid) fail(Code.PERMISSION_DENIED, "Only the victim can re-open this alert.")
        val now = System.currentTimeMillis()
        alert.ref.update(mapOf(
            "status" to "active", "safeConfirms" to emptyList<Any>(), "reactivatedAt" to now, "updatedAt" to now,
        )).check()
        return mapOf("ok" to true, "status" to "active")
    }

    private fun alertPreview(uid: String, data: Map<*, *>): Any {
        val alert = alert(data)
        val involved = alert.victimUid == uid || uid in alert.strings("responderUids")
        if (uid in alert.strings("blockedUids") || (!involved && !alert.live)) {
            fail(Code.PERMISSION_DENIED, "This alert is no longer available.")
        }
        val copied = listOf(
            "victimUid", "victimName", "guardianId", "lat", "lng", "status", "startedAt", "updatedAt",
            "segmentsCount", "witnessCount", "responderUids", "alertType", "relatedAlertId", "moving",
            "battery", "network", "speedKmh", "bearing", "accuracyM", "audioStatus",
        )
        val out = LinkedHashMap<String, Any?>()
        out["alertId"] = alert.id
        copied.filter { it in alert.data }.forEach { out[it] = alert.data[it] }
        out["responderCount"] = alert.maps("responders").size
        out["safeConfirmCount"] = alert.maps("safeConfirms").size
        out["distanceKm"] = point(data)?.let { (lat, lng) -> metres(lat, lng, alert) / 1000.0 } ?: -1.0
        return mapOf("alert" to out)
    }

    private fun nearbyAlerts(uid: String, data: Map<*, *>): Any {
        val (lat, lng) = point(data) ?: point(profile(uid)) ?: return mapOf("alerts" to emptyList<Any>())
        val config = db.collection("config").document("global").get().result.data.orEmpty()
        val radiusKm = (config["expansionMaxKm"] as? Number)?.toDouble()?.takeIf { it > 0 } ?: NEARBY_RADIUS_KM
        val found = activeAlerts()
            .filter { it.victimUid != uid && uid !in it.strings("blockedUids") }
            .map { it to metres(lat, lng, it) / 1000.0 }
            .filter { (_, km) -> km <= radiusKm }
            .sortedBy { (_, km) -> km }
            .map { (alert, km) ->
                mapOf(
                    "alertId" to alert.id, "victimName" to alert.string("victimName"),
                    "lat" to alert.double("lat"), "lng" to alert.double("lng"),
                    "startedAt" to alert.long("startedAt"), "segmentsCount" to alert.long("segmentsCount"),
                    "witnessCount" to alert.long("witnessCount"), "responders" to alert.maps("responders").size,
                    "alertType" to alert.string("alertType").ifEmpty { "victim" },
                    "relatedAlertId" to alert.string("relatedAlertId"),
                    "moving" to (alert.data["moving"] == true), "distanceKm" to km,
                )
            }
        return mapOf("alerts" to found)
    }

    private fun nearbySecondVictims(uid: String, data: Map<*, *>): Any {
        val accepted = responderAlert(uid, data)
        val found = activeAlerts()
            .filter { it.id != accepted.id && it.victimUid != uid }
            .filter { uid !in it.strings("responderUids") && uid !in it.strings("blockedUids") }
            .map { it to metres(accepted.double("lat"), accepted.double("lng"), it) }
            .filter { (_, m) -> m <= SECOND_VICTIM_RADIUS_M }
            .sortedBy { (_, m) -> m }
            .map { (alert, m) ->
                mapOf(
                    "alertId" to alert.id, "victimName" to alert.string("victimName"),
                    "lat" to alert.double("lat"), "lng" to alert.double("lng"),
                    "startedAt" to alert.long("startedAt"), "alertType" to alert.string("alertType").ifEmpty { "victim" },
                    "relatedAlertId" to alert.string("relatedAlertId"), "meters" to m,
                )
            }
        return mapOf("alerts" to found)
    }

    private fun reportResponderConcern(uid: String, data: Map<*, *>): Any {
        val alert = responderAlert(uid, data)
        val kind = (data["kind"] as? String).orEmpty().trim().take(120)
        if (kind.isEmpty()) fail(Code.INVALID_ARGUMENT, "kind is required.")
        val me = profile(uid)
        val concern = mapOf("uid" to uid, "name" to name(uid, me), "kind" to kind, "at" to System.currentTimeMillis())
        alert.ref.update("responderConcerns", alert.maps("responderConcerns") + concern).check()
        opsEvent("concern", alert, uid, me, -1, kind)
        return mapOf("ok" to true)
    }

    private fun syncResponderLocation(uid: String, data: Map<*, *>): Any {
        val alert = responderAlert(uid, data)
        if (uid in alert.strings("blockedUids")) fail(Code.PERMISSION_DENIED, "The victim has blocked you from this alert.")
        val (lat, lng) = point(profile(uid)) ?: fail(Code.FAILED_PRECONDITION, "Your profile has no location yet.")
        val now = System.currentTimeMillis()
        alert.ref.update("responders", alert.maps("responders").map {
            if (it["uid"] == uid) it + mapOf("lat" to lat, "lng" to lng, "locationAt" to now) else it
        }).check()
        return mapOf("ok" to true, "lat" to lat, "lng" to lng, "distanceM" to metres(lat, lng, alert))
    }

    private fun syncPhoneVerification(uid: String): Any {
        val phone = FirebaseAuth.getInstance().linkedPhoneNumber(uid)
            ?: fail(Code.FAILED_PRECONDITION, "No verified phone number is linked to this account.")
        val now = System.currentTimeMillis()
        db.collection("users").document(uid).set(
            mapOf("phoneNumber" to phone, "phoneVerified" to true, "updatedAt" to now),
            com.google.firebase.firestore.SetOptions.merge(),
        ).check()
        return mapOf("phoneNumber" to phone)
    }

    // ---- helpers ----

    private class Alert(val ref: DocumentReference, val data: Map<String, Any?>) {
        val id: String get() = ref.id
        val victimUid: String get() = string("victimUid")
        val live: Boolean get() = string("status") == "active" || string("status") == "pending_safe"

        fun string(key: String): String = data[key] as? String ?: ""

        fun double(key: String): Double = (data[key] as? Number)?.toDouble() ?: 0.0

        fun long(key: String): Long = (data[key] as? Number)?.toLong() ?: 0L

        fun strings(key: String): List<String> = (data[key] as? List<*>).orEmpty().filterIsInstance<String>()

        fun maps(key: String): List<Map<String, Any?>> = (data[key] as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>().map { m -> m.entries.associate { (k, v) -> k.toString() to v } }
    }

    private fun alert(data: Map<*, *>): Alert {
        val id = (data["alertId"] as? String)?.takeIf { it.isNotBlank() && '/' !in it }
            ?: fail(Code.INVALID_ARGUMENT, "A valid alertId is required.")
        val ref = alerts.document(id)
        return Alert(ref, ref.get().result.data ?: fail(Code.NOT_FOUND, "Alert $id was not found."))
    }

    private fun responderAlert(uid: String, data: Map<*, *>): Alert =
        alert(data).also {
            if (uid !in it.strings("responderUids")) fail(Code.PERMISSION_DENIED, "You are not responding to this alert.")
        }

    private fun activeAlerts(): List<Alert> =
        alerts.whereEqualTo("status", "active").get().result.documents.map { Alert(it.reference, it.data.orEmpty()) }

    private fun profile(uid: String): Map<String, Any?> = db.collection("users").document(uid).get().result.data.orEmpty()

    private fun name(uid: String, profile: Map<String, Any?>): String =
        (profile["name"] as? String)?.takeIf { it.isNotBlank() }
            ?: FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid }?.displayName
            ?: "Responder"

    /** The "lat"/"lng" pair in a payload or document, or null when missing or (0, 0). */
    private fun point(map: Map<*, *>): Pair<Double, Double>? {
        val lat = (map["lat"] as? Number)?.toDouble() ?: 0.0
        val lng = (map["lng"] as? Number)?.toDouble() ?: 0.0
        return if (lat == 0.0 && lng == 0.0) null else lat to lng
    }

    /** Great-circle distance in whole metres from (lat, lng) to the alert's victim. */
    private fun metres(lat: Double, lng: Double, alert: Alert): Long {
        val (lat2, lng2) = alert.double("lat") to alert.double("lng")
        val dLat = Math.toRadians(lat2 - lat)
        val dLng = Math.toRadians(lng2 - lng)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return (2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))).roundToLong()
    }

    private fun opsEvent(type: String, alert: Alert, uid: String, profile: Map<String, Any?>, distanceM: Long, note: String) {
        db.collection("ops_events").add(mapOf(
            "type" to type, "alertId" to alert.id, "victimUid" to alert.victimUid,
            "victimName" to alert.string("victimName"), "responderUid" to uid,
            "responderName" to name(uid, profile), "responderPhone" to (profile["phoneNumber"] as? String ?: ""),
            "responderVerified" to (profile["responderStatus"] == "verified"), "distanceM" to distanceM,
            "note" to note, "at" to System.currentTimeMillis(), "handled" to false,
        )).check()
    }

    private fun Task<*>.check() {
        exception?.let { throw it }
    }

    private fun fail(code: Code, message: String): Nothing = throw FirebaseFunctionsException(message, code)
}
