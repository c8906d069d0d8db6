/*
 * Renders a live monitor for one SOS alert by collecting the record from
 * ServiceLocator.sosRepo.alertFlow(alertId) and redrawing whenever a new value arrives. A
 * one-second ticker writes nowTick, and each recomposition recomputes the update age, the live
 * flag and the running duration from it. Until the flow first emits, only the top row and a
 * loading message appear. After that, a scrollable column of cards is built with MonitorSection
 * and KV, and fmt and dur format the timestamps and elapsed times. Zero or negative numeric fields
 * are treated as unset and shown as a dash or "unknown".
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.delay

/**
 * AdminAlertMonitorScreen — dedicated view for ONE SOS alert.
 *
 * Shows:
 *   • Identity (victim UID/display name, guardian, related alert)
 *   • Live location + accuracy + speed + heading + currentRadiusKm
 *   • SOS origin point
 *   • Battery + network
 *   • Strategy (moving / stationary)
 *   • Audio pipeline status (starting / live / mic_unavailable)
 *   • Segment counts (SOS live evidence) and witness counts (lead-up)
 *   • Responders + safe-at-scene confirmations
 *   • Last update age + active/ended state
 *
 * Layout:
 *   top utility row → status banner → map → identifiers → tracking → device →
 *   evidence → responders → safe-at-scene → timeline.
 */
@Composable
fun AdminAlertMonitorScreen(alertId: String, onBack: () -> Unit) {

    // Soft 1Hz refresh so "updated X ago" / "live" highlights update.
    var nowTick by remember { mutableStateOf(System.currentTimeMillis()) }

    // Live flow scoped to this exact alert. Re-acquired only if alertId changes.
    val flow       = remember(alertId) { ServiceLocator.sosRepo.alertFlow(alertId) }
    // The initial null stands for "nothing received yet" and drives the loading branch below;
    // every later emission replaces the value and recomposes the screen.
    val alertState = flow.collectAsState(initial = null)
    val a          = alertState.value

    // Keyed on alertId, so the loop is cancelled when the screen leaves composition or the alert
    // changes, and delay is where that cancellation takes effect. Each write to nowTick forces a
    // recomposition even when the alert itself has not changed.
    LaunchedEffect(alertId) {
        while (true) {
            nowTick = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // The outer column holds the fixed top row, so only the inner column below scrolls.
    Column(modifier = Modifier.fillMaxSize().background(bgBlack)) {

        // ── Top utility row ──────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigation is left entirely to the caller's onBack.
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textHigh)
            }
            Text("SOS Monitor", color = textHigh,
                fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Column's content lambda is inline, so this return exits AdminAlertMonitorScreen itself
        // and none of the panels below are composed.
        if (a == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Loading alert…", color = textMid)
            }
            return
        }

        // Whole seconds since the last write, or -1 when updatedAt is unset. Example: nowTick
        // 1_000_000 and updatedAt 993_500 give 6500 / 1000 = 6. A future updatedAt, such as one
        // caused by clock skew, is clamped to 0 rather than shown as negative.
        val updAge    = if (a.updatedAt > 0) ((nowTick - a.updatedAt) / 1000).coerceAtLeast(0) else -1L
        // Live means updated within the last 15 seconds, with both ends inclusive; the -1 sentinel
        // falls outside the range, so an alert that has never updated is never live.
        val isLive    = updAge in 0..14

        // The remembered scroll state keeps the position across the once-a-second recompositions.
        val scroll    = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 14.dp, vertical = 0.dp)
        ) {

            // ── Status banner ────────────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                    .background(
                        when (a.status) {
                            "active"       -> sosRed.copy(alpha = 0.15f)
                            "pending_safe" -> gold.copy(alpha = 0.14f)
                            else           -> surface1
                        },
                        RoundedCornerShape(14.dp)
                    )
                    .padding(14.dp)
            ) {
                // The weight lets the label column take the spare width, so the age text on the
                // right keeps its natural size.
                Column(modifier = Modifier.weight(1f)) {
                    // Branch order matters: "active" with a fresh update is tested before plain
                    // "active". The false-alarm label is reached only when the status is neither
                    // active nor pending_safe.
                    val statusLabel = when {
                        a.status == "active" && isLive -> "● ACTIVE · LIVE"
                        a.status == "active"           -> "● ACTIVE"
                        a.status == "pending_safe"     -> "● AWAITING VICTIM CONFIRMATION"
                        a.falseAlarm                   -> "RESOLVED · false alarm"
                        else                           -> "RESOLVED"
                    }
                    // Any status other than active or pending_safe is drawn in the resolved
                    // colour, whether or not it was a false alarm.
                    val statusColor = when {
                        a.status == "active"        -> sosRed
                        a.status == "pending_safe"  -> gold
                        else                        -> ok
                    }
                    Text(statusLabel, color = statusColor,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A blank name, not only an empty one, falls back to the placeholder.
                    Text(a.victimName.ifBlank { "Unknown victim" },
                        color = textHigh, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The type line appears only for alerts whose alertType is not "victim".
                    if (a.alertType != "victim") {
                        Text("Type: ${a.alertType}", color = gold, fontSize = 12.sp)
                    }
                }
                // The age is hidden while updatedAt is unset (updAge -1); it turns from the ok
                // colour to the dim colour after 14 seconds.
                if (updAge >= 0) {
                    Text(
                        "upd ${updAge}s ago",
                        color = if (isLive) ok else textMid,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── Map ──────────────────────────────────────────────
            if (a.lat != 0.0 || a.lng != 0.0) {
                // The map is shown when either coordinate is non-zero, so a fix at exactly 0.0,
                // 0.0 is treated as no fix. A null mv is passed as an empty map, and updAge
                // (possibly -1) is passed through unchanged.
                GuardianGoogleMap(
                    victimLat       = a.lat,
                    victimLng       = a.lng,
                    victimName      = a.victimName.ifBlank { "Victim" },
                    heightDp        = 300,
                    moving          = a.moving,
                    radiusKm        = a.currentRadiusKm,
                    mv              = a.mv ?: emptyMap(),
                    liveSecsAgo     = updAge
                )
            } else {
                // This placeholder takes the map's slot so the panels below keep their order.
                InfoBox("No GPS fix received for this alert yet.")
            }

            Spacer(Modifier.height(14.dp))

            // ── Identity panel ───────────────────────────────────
            MonitorSection("Identifiers") {
                // Identifier values are shown raw, without fallbacks, so empty strings give an
                // empty value cell.
                KV("Alert ID",      a.alertId)
                KV("Victim UID",    a.victimUid)
                KV("Victim name",   a.victimName.ifBlank { "—" })
                // Guardian and related-alert rows are left out entirely when blank, rather than
                // shown with a dash.
                if (a.guardianId.isNotBlank())  KV("Guardian ID",  a.guardianId)
                if (a.relatedAlertId.isNotBlank()) KV("Related alert", a.relatedAlertId)
            }

            // ── Tracking panel ───────────────────────────────────
            MonitorSection("Location & motion") {
                // Coordinates are formatted to five decimals using the default locale's
                // String.format, so the decimal separator follows the device locale.
                KV("Current",
                    "${"%.5f".format(a.lat)}, ${"%.5f".format(a.lng)}")
                // The origin row appears only when at least one origin coordinate is non-zero.
                if (a.originLat != 0.0 || a.originLng != 0.0) {
                    KV("SOS origin",
                        "${"%.5f".format(a.originLat)}, ${"%.5f".format(a.originLng)}")
                }
                // Negative accuracy, speed and bearing mean "not reported"; values are truncated
                // by toInt, so 12.9 m shows as ±12 m.
                KV("GPS accuracy",
                    if (a.accuracyM >= 0) "±${a.accuracyM.toInt()} m" else "unknown")
                KV("Speed",
                    if (a.speedKmh >= 0) "${a.speedKmh.toInt()} km/h" else "unknown")
                KV("Bearing",
                    if (a.bearing >= 0) "${a.bearing.toInt()}°" else "unknown")
                // The radius is printed only in the stationary case; moving alerts show the fixed
                // cluster text instead.
                KV("Strategy",
                    if (a.moving) "MOVING · four-circle cluster"
                    else "stationary · ${"%.1f".format(a.currentRadiusKm)} km radius")
                // The row appears only when mv is present and contains a non-null zoneKey; any
                // value type is shown via toString.
                a.mv?.get("zoneKey")?.let { KV("Active zone", it.toString()) }
            }

            // ── Device health panel ──────────────────────────────
            MonitorSection("Victim device health") {
                // Thresholds: negative battery means unknown and uses the normal colour; 0–15 is
                // red, 16–30 is gold, and 31 or more is normal. Example: 20 is below 31 but not
                // below 16, so it is shown in gold.
                val battColor = when {
                    a.battery < 0  -> textHigh
                    a.battery < 16 -> sosRed
                    a.battery < 31 -> gold
                    else           -> textHigh
                }
                KV("Battery",
                    if (a.battery >= 0) "${a.battery}%" else "unknown",
                    battColor)
                KV("Network", a.network.ifBlank { "unknown" })
                // Any audioStatus other than "live" or "mic_unavailable", including blank, is
                // shown as starting. The label and the colour are chosen by two separate when
                // blocks, so both must be edited together.
                KV(
                    "Audio pipeline",
                    when (a.audioStatus) {
                        "live"            -> "live ✓"
                        "mic_unavailable" -> "MIC UNAVAILABLE"
                        else              -> "starting…"
                    },
                    when (a.audioStatus) {
                        "mic_unavailable" -> gold
                        "live"            -> ok
                        else              -> textMid
                    }
                )
            }

            // ── Evidence panel ───────────────────────────────────
            MonitorSection("Evidence") {
                // The larger of the stored counter and the embedded list length is shown. Example:
                // segmentsCount 3 with 5 entries in segments shows 5.
                val live    = max(a.segmentsCount, a.segments.size.toLong())
                val witness = max(a.witnessCount,  a.witnessSegments.size.toLong())
                KV("Live SOS clips",       live.toString())
                KV("Witness (lead-up) clips", witness.toString())
            }

            // ── Responders panel ─────────────────────────────────
            MonitorSection("Responders (${a.responderUids.size})") {
                // The section header counts responderUids, while the rows come from the responders
                // list, so the two numbers are read from different fields.
                if (a.responders.isEmpty()) {
                    Text("No responders have accepted yet.", color = textMid, fontSize = 13.sp)
                } else {
                    // Each responder is an untyped map, so every field is read with a safe cast
                    // and a fallback. acceptedAt is read as Number so that any numeric type stored
                    // there converts to Long.
                    a.responders.forEachIndexed { i, r ->
                        val name = (r["name"] as? String) ?: "Responder"
                        val uid  = (r["uid"]  as? String) ?: "—"
                        val at   = (r["acceptedAt"] as? Number)?.toLong() ?: 0L
                        val msg  = (r["message"]    as? String) ?: ""
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text("${i + 1}. $name", color = textHigh,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text("UID $uid", color = textDim, fontSize = 11.sp)
                            // The accepted time is shown only for a positive timestamp; a missing
                            // or zero value drops the line.
                            if (at > 0) Text("accepted ${fmt(at)}",
                                color = textMid, fontSize = 11.sp)
                            if (msg.isNotBlank()) Text("“$msg”",
                                color = sky, fontSize = 12.sp)
                        }
                    }
                }
            }

            // ── Safe-at-scene panel ──────────────────────────────
            if (a.safeConfirms.isNotEmpty()) {
                // The whole safe-at-scene section is skipped when there are no confirmations.
                MonitorSection("Safe-at-scene confirmations (${a.safeConfirms.size})") {
                    a.safeConfirms.forEach { c ->
                        val name = (c["name"] as? String) ?: "Responder"
                        val at   = (c["at"]   as? Number)?.toLong() ?: 0L
                        Text(
                            "$name · ${if (at > 0) fmt(at) else "—"}",
                            color = ok, fontSize = 12.sp
                        )
                    }
                }
            }

            // ── Timeline panel ───────────────────────────────────
            MonitorSection("Timeline") {
                // fmt uses SimpleDateFormat with the device locale and default time zone, so the
                // times shown are local to the viewer.
                KV("SOS fired",   if (a.startedAt > 0) fmt(a.startedAt) else "—")
                KV("Last update", if (a.updatedAt > 0) fmt(a.updatedAt) else "—")
                // While the alert is active or pending_safe, the end time is nowTick, so the
                // duration grows every second. Otherwise updatedAt is used as the end, falling
                // back to now when it is unset.
                val endTime = if (a.status == "active" || a.status == "pending_safe")
                                  nowTick else (if (a.updatedAt > 0) a.updatedAt else nowTick)
                KV("Duration",
                    if (a.startedAt > 0) dur(endTime - a.startedAt) else "—")
                // The raw status string is shown here, unlike the friendly label in the banner.
                KV("Status", a.status + (if (a.falseAlarm) " (false alarm)" else ""))
            }

            Spacer(Modifier.height(30.dp))
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────

private fun fmt(ms: Long): String =
    SimpleDateFormat("dd MMM, HH:mm:ss", Locale.getDefault()).format(Date(ms))

/**
 * Example: 3_725_000 ms gives s = 3725, h = 1, m = 2, ss = 5, shown as "1h 2m". Seconds are
 * dropped once hours appear, and a negative span is clamped to "0s".
 */
private fun dur(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
    return when {
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m ${ss}s"
        else  -> "${ss}s"
    }
}

/**
 * The first padding comes before the background, so it spaces the cards apart. The second padding
 * comes after it, so it insets the content inside the rounded card.
 */
@Composable
private fun MonitorSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(surface1, RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Text(title, color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * The fixed 150 dp key column lines up all values at the same x position; long keys wrap inside
 * that width.
 */
@Composable
private fun KV(k: String, v: String, valueColor: Color = textHigh) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(k, modifier = Modifier.width(150.dp), color = textMid, fontSize = 13.sp)
        Text(v, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The box uses the same card background as MonitorSection but has no title, and fills the width
 * for a single dim message.
 */
@Composable
private fun InfoBox(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(surface1, RoundedCornerShape(14.dp))
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) { Text(text, color = textMid, fontSize = 13.sp) }
}
