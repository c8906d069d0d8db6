package com.telrolin.guardian.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.telrolin.guardian.viewmodel.HomeViewModel

/**
 * SOS fires only when permissions are held; otherwise this tap requests them and does not trigger
 * SOS.
 */
internal class SosOrPermissionAction(
    private val vm: HomeViewModel,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val perms: List<String>,
    private val hasPerms: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // hasPerms is read at tap time, so a later grant applies without rebuilding this action.
        if (hasPerms.value) vm.triggerSos()
        else launcher.launch(perms.toTypedArray())
    }
}
