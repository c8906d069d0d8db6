package com.telrolin.guardian

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.telrolin.guardian.model.User
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: clean stand-ins, a signed-in user, permissions and a location fix. */
object TestSupport {
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** Clears the stand-ins and the settings cached from an earlier test's application. */
    fun reset() {
        FirebaseAuth.getInstance().reset()
        FirebaseFirestore.getInstance().clearAll()
        FirebaseStorage.getInstance().clearAll()
        ServiceLocator::class.java.getDeclaredField("settingsRepo").apply { isAccessible = true }.set(ServiceLocator, null)
        // AndroidViewModels would otherwise get the first test's application from the shared factory.
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Terms accepted and onboarding done, so MainActivity opens on the nav host. */
    fun pastGates() {
        com.telrolin.guardian.consent.ConsentStore.accept(ctx)
        ServiceLocator.settings(ctx).onboardingDone = true
    }

    /** A registered, verified and signed-in account with its users/{uid} profile; returns the uid. */
    fun signedInUser(
        name: String = "Asha",
        email: String = "asha@example.com",
        password: String = "secret1",
        lat: Double = 12.9716,
        lng: Double = 77.5946,
        profile: (User) -> User = { it },
    ): String {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        auth.markEmailVerified(email)
        auth.currentUser!!.reload()
        runBlocking {
            ServiceLocator.userRepo.createProfile(profile(User(uid = uid, guardianId = "G-$uid", name = name,
                email = email, emailVerified = true, lat = lat, lng = lng, locationUpdatedAt = System.currentTimeMillis())))
        }
        return uid
    }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.POST_NOTIFICATIONS)) {
        shadowOf(ctx as Application).grantPermissions(*permissions)
    }

    /** A current GPS and network fix at the point. */
    fun setLocation(lat: Double, lng: Double) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(p, true)
            shadowOf(lm).simulateLocation(Location(p).apply {
                latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
        }
    }
}
