package com.telrolin.guardian.data

import com.google.firebase.firestore.ListenerRegistration

private class AlertFlowRemover(private val reg: ListenerRegistration) : () -> Unit {
    override fun invoke() = reg.remove()
}
