package com.telrolin.guardian.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

private class RequestSmsPermissionAction(private val smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : () -> Unit {
    override fun invoke() {
        // Asks for both permissions in one request; the launcher's callback gets a grant result
        // for each permission.
        smsLauncher.launch(
            arrayOf(
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
            )
        )
    }
}
