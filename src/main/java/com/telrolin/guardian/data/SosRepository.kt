package com.telrolin.guardian.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.telrolin.guardian.model.ReportedPlace
import com.telrolin.guardian.model.SosAlert
import java.io.File
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Sending and receiving SOS alerts through Firestore.
 * The alert id is generated on the device.
 */
class SosRepository {
    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    private val functions = FirebaseFunctions.getInstance()
    // Every uploaded audio segment carries the audio/mp4 content type.
    private val audioMeta = StorageMetadata.Builder()
        .setContentType("audio/mp4")
        .build()

    private val alerts get() = db.collection("sos_alerts")

    suspend fun createAlert(alert: SosAlert): String {
        // The document id is generated locally; the write is not awaited.
        val ref = alerts.document()
        val data = hashMapOf(
            "alertId" to ref.id,
            "victimUid" to alert.victimUid,
            "victimName" to alert.victimName,
            "guardianId" to alert.guardianId,
            "lat" to alert.lat,
            "lng" to alert.lng,
            "status" to "active",
            "startedAt" to alert.startedAt,
            "updatedAt" to alert.updatedAt,
            "battery" to alert.battery,
            "network" to alert.network,
            "speedKmh" to alert.speedKmh,
            "bearing" to alert.bearing,
            "accuracyM" to alert.accuracyM,
            "alertType" to alert.alertType,
            "relatedAlertId" to alert.relatedAlertId,
            "responderUids" to emptyList<String>(),
            "responders" to emptyList<String>(),
            "segments" to emptyList<String>(),
            "witnessSegments" to emptyList<String>(),
        )
        ref.set(data)
        return ref.id
    }

    suspend fun updateLocation(alertId: String, lat: Double, lng: Double) {
        alerts.document(alertId).update(mapOf(
            "lat" to lat, "lng" to lng, "updatedAt" to System.currentTimeMillis(),
        )).await()
    }

    /** Update location plus live telemetry (battery, speed, bearing, signal). */
    suspend fun updateLocationTelemetry(
        alertId: String, lat: Double, lng: Double,
        battery: Int, network: String,
        speedKmh: Double, bearing: Double, accuracyM: Double,
    ) {
        alerts.document(alertId).set(mapOf(
            "lat" to lat, "lng" to lng, "updatedAt" to System.currentTimeMillis(),
            "battery" to battery, "network" to network,
            "speedKmh" to speedKmh, "bearing" to bearing, "accuracyM" to accuracyM,
        ), com.google.firebase.firestore.SetOptions.merge()).await()
    }

    // Evidence URLs live in a private subdocument of the alert.
    private fun evidenceDoc(alertId: String) =
        alerts.document(alertId).collection("private").document("evidence")

    private suspend fun recordEvidenceUrl(alertId: String, field: String, counterField: String, url: String) {
        val evidence = evidenceDoc(alertId)
        val parent = alerts.document(alertId)
        db.runTransaction { tx ->
            val current = tx.get(evidence)
            val urls = current.get(field) as? List<*> ?: emptyList<String>()
            if (!urls.contains(url)) {
                tx.set(evidence, mapOf(field to (urls + url)), com.google.firebase.firestore.SetOptions.merge())
                tx.update(parent, counterField, FieldValue.increment(1))
            }
        }.await()
    }

    // Upload with one retry after a short pause if the first attempt fails.
    suspend fun uploadSegment(alertId: String, file: File, index: Int): String {
        val ref = storage.reference.child("sos/$alertId/seg_$index.m4a")
        // Segments have fixed names, so if this one is already in Storage its
        // URL is reused instead of uploading it again.
        val url = try { ref.downloadUrl.await().toString() } catch (_: Exception) {
            try {
                ref.putFile(android.net.Uri.fromFile(file), audioMeta).await()
            } catch (_: Exception) {
                kotlinx.coroutines.delay(1500)        // one retry after a short pause
                ref.putFile(android.net.Uri.fromFile(file), audioMeta).await()
            }
            ref.downloadUrl.await().toString()
        }
        recordEvidenceUrl(alertId, "segments", "segmentsCount", url)
        return url
    }

    // Witness recordings are stored under the alert id and counted in witnessCount.
    suspend fun uploadWitnessSegment(alertId: String, file: File, index: Int): String {
        val ref = storage.reference.child("sos/$alertId/witness_$index.m4a")
        // Same idempotent behaviour as the victim's segments (see uploadSegment).
        val url = try { ref.downloadUrl.await().toString() } catch (_: Exception) {
            try {
                ref.putFile(android.net.Uri.fromFile(file), audioMeta).await()
            } catch (_: Exception) {
                kotlinx.coroutines.delay(1500)
                ref.putFile(android.net.Uri.fromFile(file), audioMeta).await()
            }
            ref.downloadUrl.await().toString()
        }
        recordEvidenceUrl(alertId, "witnessSegments", "witnessCount", url)
        return url
    }

    // Victim and witness segment URLs read from the private evidence document.
    fun evidenceFlow(alertId: String): Flow<Pair<List<String>, List<String>>> = callbackFlow {
        val reg = evidenceDoc(alertId).addSnapshotListener { snap, err ->
            if (err != null || snap == null || !snap.exists()) {
                trySend(emptyList<String>() to emptyList())
                return@addSnapshotListener
            }
            val victim = (snap.get("segments") as? List<String>) ?: emptyList()
            val witness = (snap.get("witnessSegments") as? List<String>) ?: emptyList()
            trySend(victim to witness)
        }
        awaitClose { reg.remove() }
    }

    /** Records the microphone state on the alert. */
    suspend fun setAudioStatus(alertId: String, status: String) {
        try {
            alerts.document(alertId).set(
                mapOf("audioStatus" to status),
                com.google.firebase.firestore.SetOptions.merge(),
            ).await()
        } catch (_: Exception) {
            // Telemetry only — it must never interrupt the alert.
        }
    }

    /** A responder accepts an alert through the backend. */
    suspend fun addResponder(
        alertId: String,
        uid: String,
        name: String,
        lat: Double = 0.0,
        lng: Double = 0.0,
        verified: Boolean = true,
    ) { functions.getHttpsCallable("acceptAlert").call(mapOf("alertId" to alertId, "lat" to lat, "lng" to lng)).await() }

    suspend fun syncResponderLocation(alertId: String) {
        functions.getHttpsCallable("syncResponderLocation").call(mapOf("alertId" to alertId)).await()
    }

    /** Sends a responder's message (up to 240 characters) through the backend. */
    suspend fun setResponderMessage(alertId: String, uid: String, message: String) {
        functions.getHttpsCallable("updateResponderMessage").call(mapOf("alertId" to alertId, "message" to message.take(240))).await()
    }

    suspend fun myAlerts(uid: String): List<SosAlert> =
        alerts.whereEqualTo("victimUid", uid).get().await()
            // Newest-first ordering for the alert history page.
            .toObjects(SosAlert::class.java).sortedByDescending { it.startedAt }

    suspend fun helpedAlerts(uid: String): List<SosAlert> =
        alerts.whereArrayContains("responderUids", uid).get().await()
            /** Newest-first ordering by startedAt. */
            .toObjects(SosAlert::class.java).sortedByDescending { it.startedAt }

    /** Marks every alert with status active or pending_safe as resolved.
     *  Returns the number of updates issued. */
    suspend fun resolveAllActive(): Int {
        var n = 0
        try {
            val snap = alerts.whereIn("status", listOf("active", "pending_safe")).get().await()
            for (d in snap.documents) {
                try {
                    d.reference.update("status", "resolved", "updatedAt", System.currentTimeMillis()).await()
                    n++
                } catch (_: Exception) { }
            }
        } catch (_: Exception) { }
        return n
    }

    /** Withdraw a previously accepted help request from an active alert. */
    suspend fun withdrawResponder(alertId: String, uid: String) {
        functions.getHttpsCallable("withdrawAlert").call(mapOf("alertId" to alertId)).await()
    }

    /** Confirms from the scene that the victim is safe, through the backend.
     * Returns the new confirmation count, or -1 if the backend reports the
     * responder is too far away. */
    @Throws(FirebaseFunctionsException::class)
    suspend fun confirmSafeAtScene(alertId: String, uid: String, name: String, lat: Double, lng: Double): Int {
        return try {
            val result = functions.getHttpsCallable("confirmSafeAtScene")
                .call(mapOf("alertId" to alertId, "lat" to lat, "lng" to lng))
                .await()
            (result.data as? Map<*, *>)?.get("count")?.let { (it as? Number)?.toInt() } ?: 0
        } catch (e: com.google.firebase.functions.FirebaseFunctionsException) {
            if (e.message?.contains("TOO_FAR") == true) -1 else throw e
        }
    }

    suspend fun resolveAsFalseAlarm(alertId: String) {
        alerts.document(alertId).update(mapOf(
            "status" to "resolved", "falseAlarm" to true, "updatedAt" to System.currentTimeMillis(),
        )).await()
    }

    suspend fun resolve(alertId: String) {
        alerts.document(alertId).update(mapOf(
            "status" to "resolved", "updatedAt" to System.currentTimeMillis(),
        )).await()
    }
    suspend fun reactivate(alertId: String) {
        functions.getHttpsCallable("reactivateAlert").call(mapOf("alertId" to alertId)).await()
    }

    /** Every currently active or pending_safe alert (up to 200), newest first. */
    fun allActiveAlertsFlow(): Flow<List<SosAlert>> = callbackFlow {
        val reg = alerts.whereIn("status", listOf("active", "pending_safe")).limit(200)
            .addSnapshotListener { snap, err ->
                if (err != null) { trySend(emptyList()); return@addSnapshotListener }
                val out = snap?.documents?.mapNotNull { it.toObject(SosAlert::class.java)?.copy(alertId = it.id) }
                    // Newest-first ordering by startedAt.
                    ?.sortedByDescending { it.startedAt } ?: emptyList()
                trySend(out)
            }
        awaitClose { reg.remove() }
    }

    /** The most recent `max` alerts, ordered by startedAt. */
    suspend fun fetchAlertHistory(max: Long = 100): List<SosAlert> {
        // Primary: server-side order + limit.
        try {
            return alerts.orderBy("startedAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .limit(max).get().await().documents
                .mapNotNull { it.toObject(SosAlert::class.java)?.copy(alertId = it.id) }
        } catch (_: Exception) { /* fall through */ }
        // Fallback when the ordered query fails: plain limited read + in-memory sort.
        return try {
            alerts.limit(max).get().await().documents
                .mapNotNull { it.toObject(SosAlert::class.java)?.copy(alertId = it.id) }
                /** Newest-first ordering by startedAt for the alert history fetch. */
                .sortedByDescending { it.startedAt }
        } catch (_: Exception) { emptyList() }
    }

    /** Fetches an alert summary through the alertPreview callable. */
    suspend fun fetchAlertPreview(alertId: String, lat: Double = 0.0, lng: Double = 0.0): SosAlert? {
        val raw = functions.getHttpsCallable("alertPreview").call(mapOf("alertId" to alertId, "lat" to lat, "lng" to lng)).await().data as? Map<*, *> ?: return null
        val a = raw["alert"] as? Map<*, *> ?: return null
        fun n(k: String) = (a[k] as? Number)
        fun i(k: String) = n(k)?.toLong() ?: 0L
        fun d(k: String) = n(k)?.toDouble()
        val responders = List((n("responderCount")?.toInt() ?: 0).coerceIn(0, 100)) { emptyMap<String, Any>() }
        val responderUids = (a["responderUids"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        val safeConfirmations = List((n("safeConfirmCount")?.toInt() ?: 0).coerceIn(0, 100)) { emptyMap<String, Any>() }
        return SosAlert(
            alertId = a["alertId"] as? String ?: "", victimUid = a["victimUid"] as? String ?: "",
            victimName = a["victimName"] as? String ?: "", guardianId = a["guardianId"] as? String ?: "",
            lat = d("lat") ?: 0.0, lng = d("lng") ?: 0.0,
            status = a["status"] as? String ?: "active", startedAt = i("startedAt"), updatedAt = i("updatedAt"),
            segmentsCount = i("segmentsCount"), witnessCount = i("witnessCount"),
            responders = responders, responderUids = responderUids, safeConfirms = safeConfirmations,
            alertType = a["alertType"] as? String ?: "victim", relatedAlertId = a["relatedAlertId"] as? String ?: "",
            moving = a["moving"] as? Boolean ?: false,
            battery = n("battery")?.toInt() ?: -1, network = a["network"] as? String ?: "",
            speedKmh = d("speedKmh") ?: -1.0, bearing = d("bearing") ?: -1.0, accuracyM = d("accuracyM") ?: -1.0,
            audioStatus = a["audioStatus"] as? String ?: "",
        ).also { it.distanceKm = d("distanceKm") ?: -1.0 }
    }

    // Profile location refresher, throttled: skipped when the last push was
    // under ~60s ago and the user moved less than ~30m since.
    private var lastProfileLocPushMs = 0L
    private var lastProfileLat = 0.0
    private var lastProfileLng = 0.0
    private suspend fun refreshProfileLocation(lat: Double, lng: Double) {
        val now = System.currentTimeMillis()
        val movedM = if (lastProfileLocPushMs == 0L) Double.MAX_VALUE
                     else com.telrolin.guardian.util.Geo.distanceKm(lastProfileLat, lastProfileLng, lat, lng) * 1000.0
        if (now - lastProfileLocPushMs < 60_000 && movedM < 30.0) return
        val u = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser ?: return
        try {
            com.telrolin.guardian.ServiceLocator.userRepo.updateLocation(u.uid, lat, lng)
            lastProfileLocPushMs = now
            lastProfileLat = lat
            lastProfileLng = lng
        } catch (_: Exception) {
            // Silent — location refresh is best-effort; SOS UI must not change
        }
    }

    /** Fetches nearby alerts through the nearbyAlerts callable. When coordinates
     * are known, also pushes the user's location to their profile (throttled). */
    suspend fun fetchNearbyAlerts(lat: Double?, lng: Double?): List<SosAlert> {
        if (lat != null && lng != null && (lat != 0.0 || lng != 0.0)) refreshProfileLocation(lat, lng)
        val raw = functions.getHttpsCallable("nearbyAlerts")
            .call(mapOf("lat" to (lat ?: 0.0), "lng" to (lng ?: 0.0)))
            .await()
            .data as? Map<*, *> ?: return emptyList()
        val list = raw["alerts"] as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            val a = item as? Map<*, *> ?: return@mapNotNull null
            val alertId = a["alertId"] as? String ?: return@mapNotNull null
            fun n(k: String) = (a[k] as? Number)
            fun i(k: String) = n(k)?.toLong() ?: 0L
            fun d(k: String) = n(k)?.toDouble()
            val responders = (a["responders"] as? Number)?.toInt()?.coerceIn(0, 100) ?: 0
            SosAlert(
                alertId = alertId,
                victimName = a["victimName"] as? String ?: "",
                lat = d("lat") ?: 0.0, lng = d("lng") ?: 0.0,
                status = "active",
                startedAt = i("startedAt"),
                segmentsCount = i("segmentsCount"), witnessCount = i("witnessCount"),
                responders = List(responders) { emptyMap<String, Any>() },
                alertType = a["alertType"] as? String ?: "victim",
                relatedAlertId = a["relatedAlertId"] as? String ?: "",
                moving = a["moving"] as? Boolean ?: false,
            ).also { it.distanceKm = d("distanceKm") ?: -1.0 }
        }
    }

    /** Realtime list of active or pending_safe alerts this responder has accepted,
     *  started within the last 6 hours, newest first. Filtered client-side. */
    fun myAcceptedActiveFlow(uid: String): Flow<List<SosAlert>> = callbackFlow {
        val reg = alerts.whereArrayContains("responderUids", uid).limit(50)
            .addSnapshotListener { snap, err ->
                if (err != null) { trySend(emptyList()); return@addSnapshotListener }
                val now = System.currentTimeMillis()
                trySend(snap?.documents?.mapNotNull { it.toObject(SosAlert::class.java) }
                    ?.filter { (it.status == "active" || it.status == "pending_safe") && it.startedAt > 0 && now - it.startedAt <= STALE_MS }
                    /**
                     * Newest-first ordering by startedAt.
                     */
                    ?.sortedByDescending { it.startedAt } ?: emptyList())
            }
        awaitClose { reg.remove() }
    }

    /** Watches one alert. Emits null when access is denied; on other errors or
     * unreadable snapshots re-emits the last known copy, if any. */
    fun alertFlow(alertId: String): Flow<SosAlert?> = callbackFlow {
        var lastSeen: SosAlert? = null
        val reg = alerts.document(alertId).addSnapshotListener { snap, err ->
            if (err != null) {
                if (err.code == com.google.firebase.firestore.FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                    // No longer readable — drop the cached copy and emit null.
                    lastSeen = null; trySend(null)
                } else if (lastSeen != null) {
                    trySend(lastSeen)
                }
                return@addSnapshotListener
            }
            // Decode defensively; a document that doesn't map to SosAlert
            // falls back to the last-known copy.
            val parsed = if (snap != null) {
                try { snap.toObject(SosAlert::class.java)?.copy(alertId = snap.id) }
                catch (_: Exception) { null }
            } else null
            when {
                parsed != null -> { lastSeen = parsed; trySend(parsed) }
                // Doc is null OR the decode failed: keep the last-known copy.
                lastSeen != null -> trySend(lastSeen)
            }
        }
        awaitClose { reg.remove() }
    }

    /**
     * Queues an email by adding a document to the `mail` collection.
     */
    suspend fun queueMail(to: String, subject: String, text: String) {
        db.collection("mail").add(mapOf(
            "to" to listOf(to),
            "message" to mapOf("subject" to subject, "text" to text),
            "createdAt" to System.currentTimeMillis(),
        )).await()
    }

    /** File a safety report and email a copy to support. */
    suspend fun fileSafetyReport(
        reporterUid: String, reporterEmail: String,
        situation: String, whenText: String, whereText: String, details: String,
    ) {
        db.collection("safety_reports").add(mapOf(
            "reporterUid" to reporterUid,
            "about" to situation,
            "situation" to situation,
            "when" to whenText,
            "where" to whereText,
            "details" to details,
            "createdAt" to System.currentTimeMillis(),
        )).await()
        // A mail-queue failure must not fail the report; the Firestore copy above is kept.
        try {
            queueMail(
                to = "support@reports.example",
                subject = "[Guardian] Safety report: $situation",
                text = "A safety concern was reported in Example Guardian.\n\n"
                    + "Situation: $situation\nWhen: $whenText\nWhere: $whereText\n"
                    + "Details: ${details.ifBlank { "(none provided)" }}\n\n"
                    + "Reporter UID: $reporterUid\nReporter email: ${reporterEmail.ifBlank { "(unknown)" }}\n"
                    + "Reported at: ${java.text.SimpleDateFormat("d MMM yyyy, h:mm a", java.util.Locale.getDefault()).format(java.util.Date())}",
            )
        } catch (_: Exception) {
        }
    }

    /** Approved places plus the current user's own reports. */
    fun reportedPlacesFlow(): Flow<List<ReportedPlace>> = callbackFlow {
        val reg = db.collection("reported_places").limit(200)
            .addSnapshotListener { snap, err ->
                if (err != null) { trySend(emptyList()); return@addSnapshotListener }
                val me = try { FirebaseAuth.getInstance().currentUser?.uid } catch (_: Exception) { null }
                val out = snap?.documents?.mapNotNull {
                    it.toObject(ReportedPlace::class.java)?.copy(id = it.id)
                }?.filter {
                    it.isApproved || (me != null && it.reporterUid == me)
                } ?: emptyList()
                trySend(out)
            }
        awaitClose { reg.remove() }
    }

    /** Submits a report with pending status until an admin approves it. */
    suspend fun addReportedPlace(place: ReportedPlace) {
        db.collection("reported_places").add(mapOf(
            "name" to place.name, "reason" to place.reason, "note" to place.note,
            "lat" to place.lat, "lng" to place.lng, "radiusKm" to place.radiusKm,
            "reporterUid" to place.reporterUid,
            "status" to "pending",
            "createdAt" to System.currentTimeMillis(),
        )).await()
    }

    /** Adds a broadcast document to admin_broadcasts. */
    suspend fun sendAdminBroadcast(title: String, body: String) {
        db.collection("admin_broadcasts").add(mapOf(
            "title" to title, "body" to body, "createdAt" to System.currentTimeMillis(),
        )).await()
    }

    /** Filed safety reports, newest first. */
    suspend fun fetchSafetyReports(limit: Long = 50): List<Map<String, Any?>> = try {
        db.collection("safety_reports")
            .orderBy("createdAt", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .limit(limit)
            .get().await().documents.mapNotNull { it.data }
    } catch (_: Exception) { emptyList() }

    /** Reported places (up to 200), pending and approved. */
    suspend fun fetchReportedPlaces(): List<ReportedPlace> = try {
        db.collection("reported_places").limit(200).get().await().documents
            .mapNotNull { it.toObject(ReportedPlace::class.java)?.copy(id = it.id) }
    } catch (_: Exception) { emptyList() }

    /** Responder flags a concern about an alert through the backend. */
    suspend fun flagResponderConcern(alertId: String, responderUid: String, kind: String) {
        functions.getHttpsCallable("reportResponderConcern")
            .call(mapOf("alertId" to alertId, "kind" to kind.take(120)))
            .await()
    }

    suspend fun reportBlockPinFailure(alertId: String, responderUid: String) {
        alerts.document(alertId).update(
            "blockPinFailures",
            FieldValue.arrayUnion(mapOf("responderUid" to responderUid, "at" to System.currentTimeMillis())),
        ).await()
    }

    /** Blocks the responder and removes him from the alert's responders, in one transaction. */
    suspend fun blockResponder(alertId: String, responderUid: String) {
        val ref = alerts.document(alertId)
        db.runTransaction { tx ->
            val alert = tx.get(ref)
            tx.update(ref, "blockedUids", FieldValue.arrayUnion(responderUid),
                "responderUids", (alert.get("responderUids") as? List<*>).orEmpty() - responderUid,
                "responders", (alert.get("responders") as? List<*>).orEmpty().filter { (it as? Map<*, *>)?.get("uid") != responderUid })
        }.await()
    }

    suspend fun deleteReportedPlace(id: String) {
        db.collection("reported_places").document(id).delete().await()
    }

    /** Approve a pending crowd report → flips its status so everyone sees it. */
    suspend fun approveReportedPlace(id: String) {
        db.collection("reported_places").document(id).update(
            mapOf("status" to "approved", "approvedAt" to System.currentTimeMillis())
        ).await()
    }

    /** Other alerts near the accepted one, as reported by the backend, paired
     *  with their distance in meters, nearest first. */
    suspend fun nearbySecondVictims(acceptedAlertId: String): List<Pair<SosAlert, Int>> {
        return try {
            val raw = functions.getHttpsCallable("nearbySecondVictims")
                .call(mapOf("alertId" to acceptedAlertId)).await().data as? Map<*, *> ?: return emptyList()
            val list = raw["alerts"] as? List<*> ?: return emptyList()
            // Ascending order by the Int second component of each Pair.
            list.mapNotNull { item ->
                val a = item as? Map<*, *> ?: return@mapNotNull null
                val alertId = a["alertId"] as? String ?: return@mapNotNull null
                val meters = (a["meters"] as? Number)?.toInt() ?: return@mapNotNull null
                SosAlert(
                    alertId = alertId, victimName = a["victimName"] as? String ?: "",
                    lat = (a["lat"] as? Number)?.toDouble() ?: 0.0, lng = (a["lng"] as? Number)?.toDouble() ?: 0.0,
                    status = "active",
                    startedAt = (a["startedAt"] as? Number)?.toLong() ?: 0L, alertType = a["alertType"] as? String ?: "victim",
                    relatedAlertId = a["relatedAlertId"] as? String ?: "",
                ) to meters
            }.sortedBy { it.second }
        } catch (_: Exception) { emptyList() }
    }

    /** Find the victim's current live alert id, if any. */
    suspend fun myActiveAlertId(uid: String): String? {
        return try {
            // Only live statuses: 'active' first, then 'pending_safe'.
            val snap = alerts.whereEqualTo("victimUid", uid).whereEqualTo("status", "active")
                .limit(1).get().await()
            snap.documents.firstOrNull()?.id
                ?: alerts.whereEqualTo("victimUid", uid).whereEqualTo("status", "pending_safe")
                    .limit(1).get().await().documents.firstOrNull()?.id
        } catch (_: Exception) { null }
    }

    companion object {
        // Six hours in milliseconds.
        const val STALE_MS = 6L * 60 * 60 * 1000L
    }
}
