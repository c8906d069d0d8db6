package com.telrolin.guardian.fcm

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.telrolin.guardian.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Stores this device's FCM token on the signed-in user's profile, so pushes reach them. */
object PushRegistration {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("UNUSED_PARAMETER")
    fun register(context: Context, uid: String) {
        scope.launch {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                if (!token.isNullOrBlank()) ServiceLocator.userRepo.setFcmToken(uid, token)
            } catch (_: Exception) {
                // No token (no Firebase app / Google servers): sign-in goes on without push.
            }
        }
    }
}
