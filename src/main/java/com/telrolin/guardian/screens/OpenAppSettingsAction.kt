package com.telrolin.guardian.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

// Opens this app's system settings page; failures to start it are ignored.
private class OpenAppSettingsAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        // The "package" scheme with this app's package name opens its own details page rather than
        // a list of apps.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        try { context.startActivity(intent) } catch (e: Exception) { }
    }
}
