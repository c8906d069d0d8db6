package com.telrolin.guardian.screens

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchPermissionsAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val perms: List<String>,
) : () -> Unit {
    /**
     * Copies perms into a new array on every tap, since launch takes Array<String>.
     */
    override fun invoke() { launcher.launch(perms.toTypedArray()) }
}
