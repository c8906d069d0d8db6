package com.telrolin.guardian.consent

import android.content.Context

/**
 * Persists whether the user has accepted the current Terms & Privacy.
 * Stores the accepted [TERMS_VERSION] + timestamp in SharedPreferences
 * so it can be read synchronously from non-suspending code paths.
 *
 * Bumping [TERMS_VERSION] makes [isAccepted] return false again until
 * [accept] is called for the new version.
 */
object ConsentStore {
    private const val PREFS = "guardian_consent"
    const val TERMS_VERSION = 2

    /**
     * In-memory copy of the accept timestamp, filled by [isAccepted]
     * on the first successful check and updated by [accept].
     */
    @Volatile private var cachedAcceptedAt: Long = 0L

    fun isAccepted(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Uses >= so a stored version newer than TERMS_VERSION still counts; a missing key reads 0
        // and never passes.
        val ok = sp.getInt("accepted_version", 0) >= TERMS_VERSION
        // 0 doubles as "not loaded", so the timestamp is read from disk at most once after
        // acceptance.
        if (ok && cachedAcceptedAt == 0L) cachedAcceptedAt = sp.getLong("accepted_at", 0L)
        return ok
    }

    fun accept(ctx: Context) {
        val now = System.currentTimeMillis()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("accepted_version", TERMS_VERSION)
            .putLong("accepted_at", now)
            .apply()
        // apply() writes in the background, so the cache is set here for acceptedAtCached to see
        // it at once.
        cachedAcceptedAt = now
    }

    /** The cached accept timestamp, or 0 if not yet known. */
    fun acceptedAtCached(): Long = cachedAcceptedAt
}
