/*
 * Stores and reads user profile documents in the Firestore "users" collection, keyed by uid, and
 * calls one Firebase callable function. Every method suspends on the returned Task, so Firestore
 * or function failures reach the caller as exceptions. The update() calls fail when the document
 * does not exist, so createProfile must run before them, while the KYC and ban writes use merge
 * sets that create or patch. Responder status moves from "pending" in submitKyc to "verified" or
 * "rejected" in setKycResult.
 */
package com.telrolin.guardian.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.telrolin.guardian.model.SavedPlace
import com.telrolin.guardian.model.User
import kotlinx.coroutines.tasks.await
import kotlin.math.floor

class UserRepository {

    private val db        = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()

    private fun users() = db.collection("users")

    // ── Create / fetch ────────────────────────────────────────────────────────

    suspend fun createProfile(user: User) {
        users().document(user.uid).set(user).await()
    }

    /**
     * toObject yields null when the document does not exist, which becomes this method's null
     * result.
     */
    suspend fun getProfile(uid: String): User? =
        users().document(uid).get().await().toObject(User::class.java)

    // ── Profile updates ───────────────────────────────────────────────────────

    suspend fun setEmailVerified(uid: String, value: Boolean) {
        users().document(uid).update("emailVerified", value).await()
    }

    suspend fun setGuardianMode(uid: String, value: Boolean) {
        users().document(uid).update("guardianMode", value).await()
    }

    suspend fun updateLocation(uid: String, lat: Double, lng: Double) {
        // One timestamp feeds both locationUpdatedAt and updatedAt so the two fields always match
        // for a location write.
        val now = System.currentTimeMillis()
        // 0.1-degree grid cell key
        val cellLat = floor(lat / 0.1).toLong()
        val cellLng = floor(lng / 0.1).toLong()
        // For example, lat 12.34 and lng -0.05 give floor(123.4)=123 and floor(-0.5)=-1, so the
        // key is "g123:-1"; floor keeps small negative coordinates out of cell 0, which truncation
        // toward zero would not.
        val cell = "g$cellLat:$cellLng"
        users().document(uid).update(
            mapOf(
                "lat" to lat,
                "lng" to lng,
                "geoCell" to cell,
                "locationUpdatedAt" to now,
                "updatedAt" to now
            )
        ).await()
    }

    suspend fun saveLocations(uid: String, places: List<SavedPlace>) {
        // Each place becomes a plain map, and the resulting list replaces the whole stored
        // savedLocations array; an empty list clears it.
        val placesData = places.map { d ->
            mapOf(
                "id" to d.id,
                "name" to d.name,
                "lat" to d.lat,
                "lng" to d.lng,
                "radiusKm" to d.radiusKm,
            )
        }
        users().document(uid).update("savedLocations", placesData).await()
    }

    suspend fun setFcmToken(uid: String, token: String) {
        users().document(uid).update("fcmToken", token).await()
    }

    // ── Phone verification ────────────────────────────────────────────────────
    // Calls the syncPhoneVerification callable and returns the phone number it
    // reports, or an empty string if none.
    suspend fun syncPhoneVerification(): String {
        val result = functions.getHttpsCallable("syncPhoneVerification").call().await()
        val data = result.data as? Map<*, *>
        return (data?.get("phoneNumber") as? String).orEmpty()
    }

    // ── Responder KYC / verification ──────────────────────────────────────────

    suspend fun submitKyc(uid: String, legalName: String, provider: String, ref: String) {
        // The merge set creates the document if needed and leaves fields not named here untouched.
        users().document(uid).set(
            mapOf(
                "responderStatus" to "pending",
                "legalName"       to legalName,
                "kycProvider"     to provider,
                "kycRef"          to ref,
                "updatedAt"       to System.currentTimeMillis(),
            ),
            SetOptions.merge()
        ).await()
    }

    suspend fun setKycResult(
        uid: String,
        verified: Boolean,
        legalName: String,
        provider: String,
        ref: String,
    ) {
        users().document(uid).set(
            mapOf(
                "responderStatus" to if (verified) "verified" else "rejected",
                "legalName"       to legalName,
                "kycProvider"     to provider,
                "kycRef"          to ref,
                "kycVerifiedAt"   to if (verified) System.currentTimeMillis() else 0L,
                "updatedAt"       to System.currentTimeMillis(),
            ),
            SetOptions.merge()
        ).await()
    }

    // ── Responder suspension / strikes ────────────────────────────────────────

    suspend fun setResponderBanned(uid: String, banned: Boolean) {
        users().document(uid).set(
            mapOf(
                "responderBanned" to banned,
                "updatedAt"       to System.currentTimeMillis(),
            ),
            SetOptions.merge()
        ).await()
    }

    /** Increment strike count by 1. */
    suspend fun addResponderStrike(uid: String) {
        // The increment is applied atomically on the server, so concurrent strikes are not lost; a
        // missing field starts from zero.
        users().document(uid)
            .update("responderStrikes", FieldValue.increment(1L))
            .await()
    }
}
