package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import com.telrolin.guardian.model.User
import com.telrolin.guardian.viewmodel.AdminViewModel

private class AdminUsersDeleteAction(
    private val vm: AdminViewModel,
    private val u: User,
    private val pendingDelete: MutableState<User?>,
) : () -> Unit {
    override fun invoke() {
        val uid = u.uid
        val name = u.name
        // Falls back to the e-mail when the user has no name.
        val displayName = name.ifBlank { u.email }
        vm.deleteUser(uid, displayName)
        pendingDelete.value = null
    }
}
