package com.telrolin.guardian.location

import android.content.Context
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.util.Geo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * While a user is signed in and the app is in the foreground, keeps the profile location
 * current: a fix is written when the user moved 30 m or more, or the last write is a minute old.
 */
class LocationUpdater(
    context: Context,
    private val scope: CoroutineScope,
) {
    private val location = LocationProvider(context)
    @Volatile private var uid: String? = null
    private var job: Job? = null

    private var lastPushMs = 0L
    private var lastLat = 0.0
    private var lastLng = 0.0

    fun setUid(uid: String?) {
        if (uid != this.uid) lastPushMs = 0L
        this.uid = uid
    }

    fun start() {
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                try {
                    val me = uid
                    val fix = if (me.isNullOrBlank()) null else location.current()
                    if (me != null && fix != null) {
                        val now = System.currentTimeMillis()
                        val movedM = if (lastPushMs == 0L) Double.MAX_VALUE
                            else Geo.distanceKm(lastLat, lastLng, fix.first, fix.second) * 1000.0
                        if (now - lastPushMs >= 60_000 || movedM >= 30.0) {
                            ServiceLocator.userRepo.updateLocation(me, fix.first, fix.second)
                            lastPushMs = now
                            lastLat = fix.first
                            lastLng = fix.second
                        }
                    }
                } catch (_: Exception) {
                    // No fix or offline: the next round retries.
                }
                delay(15_000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
