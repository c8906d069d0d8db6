/*
 * Keeps app settings in private SharedPreferences, with the SOS PIN stored only as a salted
 * SHA-256 hex hash. Both checkPin and hasPin first move any plaintext "sos_pin" value into that
 * salted form, so reading PIN state can rewrite storage.
 */
package com.telrolin.guardian.data

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

class SettingsRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("guardian_settings", Context.MODE_PRIVATE)

    /**
     * Two lowercase hex digits per byte, giving 64 characters.
     */
    private fun sha256(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun migrateLegacyPin() {
        val legacy = prefs.getString("sos_pin", "") ?: ""
        // setPin removes the plaintext key, so each legacy value is migrated once.
        if (legacy.isNotBlank()) setPin(legacy)
    }

    fun setPin(pin: String) {
        // A new random salt on every call means the same PIN is stored under a different hash each
        // time.
        val salt = UUID.randomUUID().toString()
        prefs.edit()
            .putString("sos_pin_salt", salt)
            .putString("sos_pin_hash", sha256(salt + pin))
            .remove("sos_pin")
            .apply()
    }

    fun checkPin(pin: String): Boolean {
        migrateLegacyPin()
        val salt = prefs.getString("sos_pin_salt", "") ?: ""
        val stored = prefs.getString("sos_pin_hash", "") ?: ""
        // With no PIN set, every input is rejected, including an empty one.
        if (salt.isBlank() || stored.isBlank()) return false
        // A constant-time comparison of the two hex strings' bytes.
        return MessageDigest.isEqual(
            sha256(salt + pin).toByteArray(),
            stored.toByteArray()
        )
    }

    /**
     * Also drops the legacy key, so hasPin is false afterwards.
     */
    fun clearPin() = prefs.edit()
        .remove("sos_pin").remove("sos_pin_salt").remove("sos_pin_hash").apply()

    val hasPin: Boolean
        get() {
            migrateLegacyPin()
            return (prefs.getString("sos_pin_hash", "") ?: "").isNotBlank()
        }

    var quietSos: Boolean
        get() = prefs.getBoolean("quiet_sos", false)
        set(v) = prefs.edit().putBoolean("quiet_sos", v).apply()

    var appLockEnabled: Boolean
        get() = prefs.getBoolean("app_lock", false)
        set(v) = prefs.edit().putBoolean("app_lock", v).apply()

    var onboardingDone: Boolean
        get() = prefs.getBoolean("onboarding_done", false)
        set(v) = prefs.edit().putBoolean("onboarding_done", v).apply()

    var voiceGuardEnabled: Boolean
        get() = prefs.getBoolean("voice_guard", false)
        set(v) = prefs.edit().putBoolean("voice_guard", v).apply()

    var fakeCallerName: String
        get() = prefs.getString("fake_caller", "Amma") ?: "Amma"
        set(v) = prefs.edit().putString("fake_caller", v).apply()

    var language: String
        get() = prefs.getString("language", "en") ?: "en"
        set(v) = prefs.edit().putString("language", v).apply()
}
