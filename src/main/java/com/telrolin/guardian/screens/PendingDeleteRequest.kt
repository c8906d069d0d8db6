package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.model.User

private class PendingDeleteRequest(
    private val u: User,
    private val pendingDelete: MutableState<User?>,
) : () -> Unit {
    override fun invoke() {
        // Only marks u as pending; nothing is deleted until a later action.
        pendingDelete.value = u
    }
}
