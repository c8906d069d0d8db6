package com.telrolin.guardian.notify

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.telrolin.guardian.model.EmergencyContact
import java.io.IOException

/**
 * Delivers the SOS by SMS to the user's emergency contacts and by opening
 * a prefilled WhatsApp chat. The message includes a live location link.
 *
 * NOTE: sending SMS programmatically requires the SEND_SMS runtime permission.
 * WhatsApp opens a prefilled chat — the user taps send.
 */
object EmergencyMessenger {

    /** Build the tracking link. Uses the live web tracker when
     *  a backend URL is configured, otherwise falls back to a Google Maps link. */
    fun trackingLink(alertId: String, lat: Double, lng: Double, liveBaseUrl: String?): String =
        if (!liveBaseUrl.isNullOrBlank()) "${liveBaseUrl.trimEnd('/')}/track.html?id=$alertId"
        else "https://www.google.com/maps?q=$lat,$lng"

    /** The message body sent to every contact, with the tracking link appended. */
    fun buildMessage(victimName: String, link: String, customMsg: String): String {
        // Blank custom text or a blank name falls back to the stock wording.
        val body = customMsg.ifBlank { "Emergency! I need help. This is my live location." }
        val who = victimName.ifBlank { "Guardian user" }
        return "$body\n\nName: $who\nLive location: $link\n\n— sent via TelroLin Guardian"
    }

    /** Hold the most recent send error message, if any. */
    @Volatile
    var lastError: String? = null

    /** Normalise a phone number for SMS: strip spaces/dashes, turn 00 prefix into +,
     *  and assume +91 for 10-digit numbers without a country code. */
    fun sanitizeNumber(raw: String): String {
        // "98765-43210" becomes "+919876543210", and "919876543210" also becomes "+919876543210".
        var n = raw.replace(Regex("[\\s\\-()]"), "")
        if (n.startsWith("00")) n = "+" + n.drop(2)
        if (!n.startsWith("+")) {
            // no country code present
            if (n.length == 10 && n.all { it.isDigit() }) n = "+91$n"   // assume India
            else if (n.length == 12 && n.startsWith("91")) n = "+$n"
        }
        // Results under 8 characters become empty, which sendSms treats as a contact to skip.
        return if (n.length < 8) "" else n
    }

    /**
     * Gather every usable SmsManager: the system default, plus one per active SIM
     * subscription (dual-SIM phones). Returns distinct instances.
     */
    @SuppressLint("MissingPermission")
    private fun smsManagerCandidates(context: Context): List<SmsManager> {
        val list = mutableListOf<SmsManager>()
        // 1) the default SEND_SMS instance
        runCatching { list.add(smsManager(context)) }
        // 2) one per active SIM (dual-SIM coverage) — needs READ_PHONE_STATE
        runCatching {
            // Without READ_PHONE_STATE, only the default managers are tried.
            val hasPhoneState =
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
            if (hasPhoneState) {
                val sm = context.getSystemService(SubscriptionManager::class.java)
                sm?.activeSubscriptionInfoList?.forEach { info ->
                    runCatching {
                        // From Android 12, per-SIM managers come from the system service; older
                        // versions use the static factory.
                        val mgr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            context.getSystemService(SmsManager::class.java)!!
                                .createForSubscriptionId(info.subscriptionId)
                        else @Suppress("DEPRECATION")
                            SmsManager.getSmsManagerForSubscriptionId(info.subscriptionId)
                        list.add(mgr)
                    }
                }
            }
        }
        // last-ditch: the legacy default
        runCatching { list.add(SmsManager.getDefault()) }
        // Different lookups can return the same object, so dedupe by identity to try each manager
        // once; if every lookup failed, still try the legacy default.
        return list.distinctBy { System.identityHashCode(it) }.ifEmpty { listOf(SmsManager.getDefault()) }
    }

    /**
     * Send SMS to all flagged contacts. Returns how many were sent.
     * Requires SEND_SMS to already be granted.
     */
    @SuppressLint("MissingPermission")
    fun sendSms(context: Context, contacts: List<EmergencyContact>, message: String): Int {
        val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED
        // Returned before any send, so callers can tell a missing permission from zero sends.
        if (!hasPerm) return -2 // -2 = permission not granted
        // Reset per call; a failure followed by a success on another SIM stays recorded.
        lastError = null
        val managers = smsManagerCandidates(context)
        var sent = 0
        contacts.forEach { c ->
            if (!c.notifyBySms) return@forEach
            val number = sanitizeNumber(c.phone)
            if (number.isEmpty()) return@forEach
            // Try each SIM's SmsManager until one accepts the send
            var ok = false
            for (sms in managers) {
                try {
                    val parts = sms.divideMessage(message)
                    // The multipart send is used only when the text needs more than one SMS.
                    if (parts.size > 1) sms.sendMultipartTextMessage(number, null, parts, null, null)
                    else sms.sendTextMessage(number, null, message, null, null)
                    ok = true
                    break
                } catch (e: Exception) {
                    // A failure falls through to the next manager; only the latest error is kept.
                    lastError = e.message ?: e.javaClass.simpleName
                }
            }
            // A contact counts once, however many managers were tried.
            if (ok) sent++
        }
        return sent
    }

    /** Open a prefilled WhatsApp chat with the message ready to send. */
    @Throws(IOException::class)
    fun openWhatsApp(context: Context, phone: String, message: String) {
        // wa.me takes the number as bare digits without the plus; the message goes URL-encoded in
        // the text parameter.
        val digits = phone.trim().removePrefix("+").filter { it.isDigit() }
        val url = "https://wa.me/$digits?text=" + Uri.encode(message)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { context.startActivity(intent) } catch (_: Exception) { /* no app can handle the link */ }
    }

    /** Open the dialer with the number pre-filled. */
    fun dial(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")).apply {
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { context.startActivity(intent) } catch (_: Exception) { }
    }

    @Suppress("DEPRECATION")
    private fun smsManager(context: Context): SmsManager {
        // Prefer the default subscription (the SIM set for outgoing SMS)
        val subId = runCatching { SmsManager.getDefaultSmsSubscriptionId() }.getOrDefault(-1)
        // A negative subscription id means no default SMS SIM, so the plain manager is used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!.let { base ->
                if (subId >= 0) base.createForSubscriptionId(subId) else base
            }
        } else {
            if (subId >= 0) SmsManager.getSmsManagerForSubscriptionId(subId)
            else SmsManager.getDefault()
        }
    }
}
