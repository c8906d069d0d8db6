package com.telrolin.guardian.safety

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-wide bus that lets any component request an SOS (or a backup guardian)
 * without a bound service.
 */
object SosBus {
    // Replay + a small extra buffer so a request fired from any thread is not
    // dropped for lack of a suspended collector.
    val requests = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    /**
     * Lets a collector that starts late still find one request. compareAndSet means only one
     * consumer takes it.
     */
    private val pending = AtomicBoolean(false)

    // Requests to also alert a backup guardian for the currently-active alert.
    // Carries the alert id.
    val backupRequests = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4)
    private val backupPending = AtomicBoolean(false)
    private var backupRelatedId: String = ""
    fun requestBackup(relatedAlertId: String) {
        backupRelatedId = relatedAlertId
        backupPending.set(true)
        backupRequests.tryEmit(relatedAlertId)
    }
    /** Returns the pending backup alert id, or null if none pending. */
    fun consumeBackup(): String? =
        if (backupPending.compareAndSet(true, false)) backupRelatedId else null

    fun requestSos(reason: String) {
        pending.set(true)
        // The tryEmit result is ignored. The pending flag records the request even if the emit
        // fails.
        requests.tryEmit(reason)
    }

    /** Returns true if a request was pending (and consumes it). */
    fun consume(): Boolean = pending.compareAndSet(true, false)
}
