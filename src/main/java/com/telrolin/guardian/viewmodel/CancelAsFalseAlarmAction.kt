package com.telrolin.guardian.viewmodel

/** Ends a live cloud SOS as a false alarm. */
class CancelAsFalseAlarmAction(
    private val id: String?,
    private val viewModel: HomeViewModel,
) {
    /**
     * A null id sends nothing; exceptions from both resolve calls are swallowed.
     */
    suspend fun run() {
        // Mark it resolved as a false alarm; if that fails, fall back to a plain resolve.
        id?.let {
            try { viewModel.sos.resolveAsFalseAlarm(it) } catch (_: Exception) {
                try { viewModel.sos.resolve(it) } catch (_: Exception) {}
            }
        }
    }
}
