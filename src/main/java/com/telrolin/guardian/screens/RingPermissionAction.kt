package com.telrolin.guardian.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import com.telrolin.guardian.viewmodel.HomeViewModel

internal class RingPermissionAction(
    private val ringLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val vm: HomeViewModel,
) : () -> Unit {
    /**
     * ringPermissions() is asked on every tap, so the view model's current list is requested.
     */
    override fun invoke() { ringLauncher.launch(vm.ringPermissions()) }
}
