package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.ServiceLocator

// ── Responder verification ──────────────────────────────────────────────────
// KYC is recorded as pending until a verification provider is connected.
private suspend fun submitResponderVerification(
  uid: String,
  legalName: MutableState<String>,
  busy: MutableState<Boolean>,
  info: MutableState<String>,
  step: MutableState<String>,
  error: MutableState<String>,
) {
  try {
    // Records the status as "pending_provider" with an empty final argument.
    ServiceLocator.userRepo.submitKyc(uid, legalName.value, "pending_provider", "")
    // busy is cleared on both success and failure, so the UI never stays stuck in its busy state.
    busy.value = false
    info.value =
      "Identity check submitted. A verification provider must be connected to complete this step — your account is marked pending until then."
    step.value = "pending"
  } catch (e: Exception) {
    // step is left unchanged here, so the user stays on the same step and can resubmit.
    busy.value = false
    error.value = "Couldn't submit. Try again."
  }
}
