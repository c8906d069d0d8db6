/*
 * Reads and writes Firestore collections for an admin console and derives the caller's staff role
 * from custom claims on the ID token. The role checks return "" or false on any failure instead of
 * throwing. The three flows wrap snapshot listeners in callbackFlow, emit on every snapshot, and
 * remove the listeners when collection stops. The suspend writers await the Firestore task, so
 * write failures reach the caller as exceptions.
 */
package com.telrolin.guardian.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.model.AdminStats
import com.telrolin.guardian.model.User
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Admin console data layer. Access is decided from the custom claims on the
 * signed-in account's ID token.
 */
class AdminRepository {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Returns "admin", "safety", or "" — needed to gate the full console vs the
     * ops-only leader role.
     */
    suspend fun staffRole(): String {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return ""
            // Uses the cached token, so a claim granted since the last refresh may not show up
            // here until the token is refreshed.
            val token = user.getIdToken(false).await()
            when {
                // The admin claim is checked first, so an account carrying both claims reports
                // "admin".
                token.claims["admin"] == true -> "admin"
                token.claims["safety"] == true -> "safety"
                else -> ""
            }
        } catch (_: Exception) { "" }
    }

    /** True when the signed-in account carries the `admin` or `safety` custom claim. */
    suspend fun verifyAdmin(): Boolean {
        return try {
            val user = FirebaseAuth.getInstance().currentUser ?: return false
            val token = user.getIdToken(true).await()   // force refresh → picks up a new claim
            token.claims["admin"] == true || token.claims["safety"] == true
        } catch (_: Exception) { false }
    }

    /** Live aggregate counters for the dashboard. */
    fun statsFlow(): Flow<AdminStats> = callbackFlow {
        // Both listeners write into these shared counters, so each emission combines the latest
        // snapshot of each collection. If users arrives first, the alert fields are still 0, e.g.
        // AdminStats(5, 3, 1, 0, 0).
        var users = 0; var verified = 0; var guardians = 0
        var active = 0; var total = 0
        // trySend does not suspend, and its result is ignored, so an emission that cannot be sent
        // is dropped.
        fun emit() = trySend(AdminStats(users, verified, guardians, active, total))

        val u = db.collection("users").addSnapshotListener { snap, _ ->
            if (snap != null) {
                users = snap.size()
                verified = snap.documents.count { it.getBoolean("emailVerified") == true }
                guardians = snap.documents.count { it.getBoolean("guardianMode") == true }
                emit()
            }
        }
        val a = db.collection("sos_alerts").addSnapshotListener { snap, _ ->
            if (snap != null) {
                total = snap.size()
                active = snap.documents.count { it.getString("status") == "active" }
                emit()
            }
        }
        awaitClose { u.remove(); a.remove() }
    }

    /** All users (live). */
    fun usersFlow(): Flow<List<User>> = callbackFlow {
        val reg = db.collection("users").addSnapshotListener { snap, _ ->
            val list = snap?.documents?.mapNotNull { it.toObject(User::class.java) } ?: emptyList()
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    /** Responder SOS events feed (live), newest first. */
    data class OpsEvent(
        val id: String = "",
        val type: String = "",
        val alertId: String = "",
        val victimUid: String = "",
        val victimName: String = "",
        val responderUid: String = "",
        val responderName: String = "",
        val responderPhone: String = "",
        val responderVerified: Boolean = false,
        val distanceM: Long = 0L,
        val note: String = "",
        val at: Long = 0L,
        val handled: Boolean = false
    )

    fun opsEventsFlow(): Flow<List<OpsEvent>> = callbackFlow {
        val reg = db.collection("ops_events").addSnapshotListener { snap, _ ->
            val list = snap?.documents?.mapNotNull { d ->
                d.toObject(OpsEvent::class.java)?.copy(id = d.id)
            }?.sortedByDescending { it.at } ?: emptyList()
            trySend(list.take(100))
        }
        awaitClose { reg.remove() }
    }

    suspend fun markOpsEventHandled(eventId: String) {
        // With no signed-in user, handledBy is written as an empty string.
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: ""
        db.collection("ops_events").document(eventId)
            .update(mapOf("handled" to true, "handledBy" to uid,
                "handledAt" to System.currentTimeMillis())).await()
    }

    /** Enable / disable SOS for a user. */
    suspend fun setUserSosEnabled(uid: String, enabled: Boolean) {
        // update requires an existing document, so an unknown uid fails and throws to the caller.
        db.collection("users").document(uid)
            .update(mapOf("sosEnabled" to enabled, "updatedAt" to System.currentTimeMillis()))
            .await()
    }

    /** Permanently remove a user's profile document. */
    suspend fun deleteUser(uid: String) {
        // Best-effort: resolve any of their alerts first.
        try {
            // Query and per-alert failures are swallowed, so the profile delete below runs even if
            // some alerts stay unresolved.
            val mine = db.collection("sos_alerts").whereEqualTo("victimUid", uid).get().await()
            for (d in mine.documents) {
                try {
                    d.reference.update("status", "resolved", "updatedAt", System.currentTimeMillis()).await()
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
        // Not wrapped in try, so a failed delete propagates to the caller.
        db.collection("users").document(uid).delete().await()
    }
}
