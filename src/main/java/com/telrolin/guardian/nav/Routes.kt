/*
 * Holds the string route names used for navigation; most are fixed, while the alert detail and
 * admin monitor routes carry an alertId placeholder.
 */
package com.telrolin.guardian.nav

object Routes {
    const val SPLASH = "splash"
    const val ONBOARDING = "onboarding"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val VERIFY = "verify"
    const val VERIFY_RESPONDER = "verify_responder"
    const val HOME = "home"
    const val ALERTS = "alerts"
    const val SAFETY = "safety"
    const val CONTACTS = "contacts"
    const val PROFILE = "profile"
    const val ALERT_DETAIL = "alert_detail/{alertId}"
    const val SETTINGS = "settings"
    const val PRIVACY = "privacy"
    const val SAVED_LOCATIONS = "saved_locations"
    const val RECORDINGS = "recordings"
    const val HOTSPOTS = "hotspots"
    const val DASHBOARD = "dashboard"
    const val ADMIN = "admin"
    const val ADMIN_MONITOR = "admin_monitor/{alertId}"

    /**
     * Fills the ALERT_DETAIL placeholder, so alertDetail("a1") yields "alert_detail/a1"; the id is
     * inserted as given.
     */
    fun alertDetail(id: String) = "alert_detail/$id"
}
