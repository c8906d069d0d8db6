package com.telrolin.guardian.viewmodel

/** Resolves the cloud SOS with [id], ignoring failures. */
class ResolveSosAction(private val id: String?, private val viewModel: HomeViewModel) {
    /**
     * A null id is a no-op, and the UI state is never touched.
     */
    suspend fun run() { id?.let { try { viewModel.sos.resolve(it) } catch (_: Exception) {} } }
}
