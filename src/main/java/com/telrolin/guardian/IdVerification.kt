package com.telrolin.guardian

/** Government-ID check for responders. */
class IdVerification {
    // ── Responder verification ──────────────────────────────────────────────────
    // KYC is recorded as pending until a verification provider is connected.
    suspend fun startIdCheck(uid: String, legalName: String, onInfo: (String) -> Unit) {
        // Records the status as "pending_provider" with an empty final argument.
        ServiceLocator.userRepo.submitKyc(uid, legalName, "pending_provider", "")
        onInfo(
            "Identity check submitted. A verification provider must be connected to complete this step — your account is marked pending until then."
        )
    }
}
