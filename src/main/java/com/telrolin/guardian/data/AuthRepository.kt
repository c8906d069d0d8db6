/*
 * Wraps Firebase Auth's Task-based calls as suspend functions by awaiting each Task, so failures
 * surface as the Task's exceptions. Sign-in methods return the resulting user or throw
 * IllegalStateException when none comes back; verification and logout act on whichever user is
 * currently signed in.
 */
package com.telrolin.guardian.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

class AuthRepository {
    private val auth = FirebaseAuth.getInstance()

    val currentUser get() = auth.currentUser
    val uid get() = auth.currentUser?.uid

    suspend fun register(email: String, password: String): FirebaseUser {
        val res = auth.createUserWithEmailAndPassword(email, password).await()
        return res.user ?: throw IllegalStateException("Registration failed")
    }

    suspend fun login(email: String, password: String): FirebaseUser {
        val res = auth.signInWithEmailAndPassword(email, password).await()
        return res.user ?: throw IllegalStateException("Login failed")
    }

    /// Exchange a Google ID token for a Firebase session.
    suspend fun loginWithGoogle(idToken: String): FirebaseUser {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val res = auth.signInWithCredential(credential).await()
        return res.user ?: throw IllegalStateException("Google sign-in failed")
    }

    suspend fun sendEmailVerification() {
        // Does nothing when no user is signed in, since the safe calls skip the request.
        auth.currentUser?.sendEmailVerification()?.await()
    }

    suspend fun refreshEmailVerified(): Boolean {
        // reload fetches fresh profile data, so isEmailVerified reflects a link clicked elsewhere.
        auth.currentUser?.reload()?.await()
        return auth.currentUser?.isEmailVerified == true
    }

    fun logout() = auth.signOut()
}
