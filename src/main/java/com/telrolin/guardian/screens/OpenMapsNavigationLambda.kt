package com.telrolin.guardian.screens

import android.content.Context
import androidx.compose.ui.geometry.Offset

private class OpenMapsNavigationLambda(
    private val victimLat: Double,
    private val victimLng: Double,
    private val context: Context,
) : (Offset) -> Unit {
  override fun invoke(it: Offset) {
    try {
      val nav = android.content.Intent(
        android.content.Intent.ACTION_VIEW,
        android.net.Uri.parse("google.navigation:q=$victimLat,$victimLng"),
      )
      // Pinning the Maps package makes startActivity throw when that app is absent, which sends
      // control to the browser fallback below.
      nav.setPackage("com.google.android.apps.maps")
      // Needed because the context may not be an Activity.
      nav.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
      context.startActivity(nav)
    } catch (e: Exception) {
      // Maps not installed — open in browser
      try {
        context.startActivity(
          android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://maps.google.com/?q=$victimLat,$victimLng"),
          )
        )
      } catch (_: Exception) {}
    }
  }
}
