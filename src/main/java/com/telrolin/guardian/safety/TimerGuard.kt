package com.telrolin.guardian.safety

import android.content.Context

/**
 * Wall-clock backstop of the safe-arrival timer: the deadline is kept in SharedPreferences, so a
 * timer that ran out while the app was gone still raises its SOS when the app comes back.
 */
object TimerGuard {
    private const val PREFS = "guardian_timer_guard"
    private const val KEY = "deadline"

    fun arm(ctx: Context, minutes: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY, System.currentTimeMillis() + minutes * 60_000L).apply()
    }

    fun disarm(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /** The armed deadline (epoch ms), 0 when none is armed. */
    fun deadline(ctx: Context): Long =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY, 0L)

    /** Past an armed deadline: disarm and raise the SOS. */
    fun fireIfOverdue(ctx: Context) {
        val d = deadline(ctx)
        if (d <= 0L || d > System.currentTimeMillis()) return
        disarm(ctx)
        SosBus.requestSos("safety_timer")
    }
}
