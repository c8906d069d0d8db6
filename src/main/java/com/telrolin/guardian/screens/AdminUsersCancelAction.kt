package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.model.User

private class AdminUsersCancelAction(private val pendingDelete: MutableState<User?>) : () -> Unit {
    /**
     * Cancels by clearing the pending user; the view model is never called.
     */
    override fun invoke() {
        pendingDelete.value = null
    }
}
