package com.telrolin.guardian.safety

import android.content.Context

/**
 * Flag for "this phone raised an SOS that hasn't been cleared yet".
 */
object LiveSosFlag {
    private const val PREFS = "guardian_live_sos"
    /** A flag older than 24h is treated as stale and cleared on read. */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    fun set(ctx: Context, alertId: String) {
        // A later set overwrites the previous alert id and restarts its age.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("alert_id", alertId)
            .putLong("set_at", System.currentTimeMillis())
            .apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun active(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = sp.getString("alert_id", "") ?: ""
        if (id.isBlank()) return false
        val at = sp.getLong("set_at", 0L)
        // The limit is 86,400,000 ms. A missing timestamp reads as 0, so the flag counts as stale.
        if (System.currentTimeMillis() - at > MAX_AGE_MS) {
            // Stale: drop it.
            clear(ctx)
            return false
        }
        return true
    }

    /**
     * Age is not checked here, so a stale id still matches until active() clears it.
     */
    fun isMine(ctx: Context, alertId: String): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cur = sp.getString("alert_id", "") ?: ""
        // A blank id never matches.
        return alertId.isNotBlank() && alertId == cur
    }
}
