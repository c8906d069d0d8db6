/*
 * Reads and writes the single Firestore document config/global as an AppConfig, either as a live
 * Flow or a one-shot read, with a default AppConfig() standing in whenever the document is missing
 * or unreadable.
 */
package com.telrolin.guardian.data

import com.google.firebase.firestore.FirebaseFirestore
import com.telrolin.guardian.model.AppConfig
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class ConfigRepository {
    private val db = FirebaseFirestore.getInstance()
    private fun doc() = db.collection("config").document("global")

    fun configFlow(): Flow<AppConfig> = callbackFlow {
        // A listener error leaves snap null, so defaults are emitted rather than the flow failing.
        val reg = doc().addSnapshotListener { snap, _ ->
            trySend(snap?.toObject(AppConfig::class.java) ?: AppConfig())
        }
        awaitClose { reg.remove() }
    }

    suspend fun getConfig(): AppConfig = try {
        doc().get().await().toObject(AppConfig::class.java) ?: AppConfig()
    } catch (e: Exception) { AppConfig() }

    suspend fun saveConfig(cfg: AppConfig) {
        doc().set(cfg.copy(updatedAt = System.currentTimeMillis())).await()
    }
}
