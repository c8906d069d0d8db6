package com.telrolin.guardian.screens

import com.telrolin.guardian.model.User
import com.telrolin.guardian.viewmodel.AdminViewModel

private class SosToggleAction(private val vm: AdminViewModel, private val u: User) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Passes the new value with the captured user's uid; nothing is stored locally.
        vm.setSosEnabled(u.uid, enabled)
    }
}
