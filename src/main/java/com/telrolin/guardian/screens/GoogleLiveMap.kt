package com.telrolin.guardian.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.telrolin.guardian.ui.theme.sky
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Live Google map of the victim, the responder, the movement zones and the
// recent trail, with recenter and navigate controls.
@Composable
fun GuardianGoogleMap(
    victimLat: Double, victimLng: Double, victimName: String,
    heightDp: Int = 260,
    respLat: Double = 0.0, respLng: Double = 0.0,
    moving: Boolean = false, radiusKm: Double = 0.0,
    //  mv=          movement strategy: anchorLat/anchorLng, zoneKey, zoneRadiusKm
    //  trail=       recent fixes, drawn as a line
    //  liveSecsAgo= seconds since the last location update, negative if unknown
    mv: Map<String, Any?> = emptyMap(),
    trail: List<Pair<Double, Double>> = emptyList(),
    liveSecsAgo: Long = -1,
    // Shows the navigate button.
    showNavigate: Boolean = true,
) {
    val context = LocalContext.current
    val victim  = LatLng(victimLat, victimLng)
    val cameraState = com.google.maps.android.compose.rememberCameraPositionState {
        // Zoom 15 centred on the first victim value. If that is (0, 0), the camera starts there
        // until a real fix arrives.
        position = com.google.android.gms.maps.model.CameraPosition.fromLatLngZoom(victim, 15f)
    }
    // Only auto-recenters on a victim fix when the user hasn't panned within
    // the last 12s.
    var lastGestureAt by remember { mutableStateOf(0L) }
    // Keyed on the reason and on isMoving, so it reruns as each move starts and ends. It stamps the
    // time while the last move came from a user gesture.
    LaunchedEffect(cameraState.cameraMoveStartedReason, cameraState.isMoving) {
        if (cameraState.cameraMoveStartedReason ==
            com.google.maps.android.compose.CameraMoveStartedReason.GESTURE
        ) lastGestureAt = System.currentTimeMillis()
    }
    LaunchedEffect(victimLat, victimLng) {
        // (0.0, 0.0) means no fix yet. Animating there would fly the camera off to the Gulf of
        // Guinea.
        if (victimLat == 0.0 && victimLng == 0.0) return@LaunchedEffect
        // lastGestureAt starts at 0, so the first real fix always recenters. A pan less than 12
        // 000 ms ago suppresses it.
        if (System.currentTimeMillis() - lastGestureAt > 12_000L) {
            // A newer fix restarts this effect and cuts the running animation short. Any failure
            // leaves the camera where it is.
            try {
                // Animation duration is 600 ms.
                cameraState.animate(
                    CameraUpdateFactory.newLatLng(victim), 600
                )
            } catch (_: Exception) { }
        }
    }

    Box(Modifier.fillMaxWidth().height(heightDp.dp).clip(RoundedCornerShape(16.dp))) {

        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraState,
            properties = MapProperties(
                mapType = MapType.NORMAL,
                isTrafficEnabled = true,
            ),
            uiSettings = MapUiSettings(
                compassEnabled = true,
                zoomControlsEnabled = false,       // we draw our own controls
                myLocationButtonEnabled = false,   // we draw our own recenter button
                mapToolbarEnabled = false,
            ),
        ) {
            // Trail of the recent fixes, once there are at least two.
            if (trail.size >= 2) {
                Polyline(
                    points = trail.map { (la, ln) -> LatLng(la, ln) },
                    color = Color(0xFFFF4D67), width = 7f,
                )
            }

            // VICTIM — default red pin, titled with the name and a freshness
            // snippet.
            if (!(victimLat == 0.0 && victimLng == 0.0)) {
                // zIndex 3 keeps the victim pin above the responder pin (2) and the zone circles
                // (1–2).
                Marker(
                    state = MarkerState(victim),
                    icon = BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_RED
                    ),
                    title = victimName.ifBlank { "Victim" },
                    snippet = when {
                        // Fixes 0–14 s old count as LIVE, 15 s and older as stale. A negative
                        // value (unknown) gives no snippet.
                        liveSecsAgo in 0..14 -> "LIVE · updated ${liveSecsAgo}s ago"
                        liveSecsAgo > 14     -> "last update ${liveSecsAgo}s ago"
                        else                 -> null
                    },
                    zIndex = 3f,
                )
            }

            // YOU — azure default pin so the two are told apart at a glance.
            if (!(respLat == 0.0 && respLng == 0.0)) {
                Marker(
                    state = MarkerState(LatLng(respLat, respLng)),
                    icon = BitmapDescriptorFactory.defaultMarker(
                        BitmapDescriptorFactory.HUE_AZURE
                    ),
                    title = "You", zIndex = 2f,
                )
            }

            // ZONES — four candidate cluster centers around the anchor; the
            // active one uses zoneRadiusKm.
            if (moving && mv.isNotEmpty()) {
                // Values may be missing or of another type, so read them leniently.
                val aLat = (mv["anchorLat"] as? Number)?.toDouble() ?: 0.0
                val aLng = (mv["anchorLng"] as? Number)?.toDouble() ?: 0.0
                val zoneKey = mv["zoneKey"] as? String ?: ""
                // Missing or non-numeric values fall back to the 3 km candidate size.
                val zoneRadiusKm = (mv["zoneRadiusKm"] as? Number)?.toDouble() ?: 3.0
                // An anchor of (0, 0) counts as absent, so no zones are drawn even though moving
                // is true.
                if (aLat != 0.0 || aLng != 0.0) {
                    // Candidate centers are always placed 3 km from the anchor, whatever
                    // zoneRadiusKm says. Only the active circle's size follows zoneRadiusKm.
                    val base = clusterCentersLatLng(aLat, aLng, 3.0)
                    base.forEachIndexed { i, c ->
                        // Only the active zone is highlighted; the other
                        // candidates stay faint outlines.
                        val isActive = zoneKey == "z$i"
                        // Inactive candidates keep a 3 km radius, so with the 3 km spacing above
                        // each outline reaches back to the anchor.
                        val padRadius = if (isActive) zoneRadiusKm else 3.0
                        // The radius is in metres. For example, 3.0 km becomes 3000.0.
                        Circle(
                            center = c,
                            radius = padRadius * 1000,
                            fillColor = if (isActive) Color(0x26FFC93C) else Color(0x14FF4D67),
                            strokeColor = if (isActive) Color(0xFFFFC93C) else Color(0x66FF4D67),
                            strokeWidth = if (isActive) 5f else 2.5f,
                            zIndex = if (isActive) 1.5f else 1f,
                        )
                    }
                    // Bridge zones don't map to a fixed candidate point —
                    // draw their pad at the victim's live position instead.
                    if (zoneKey.startsWith("bridge")) {
                        // Drawn in addition to the four candidates. None of them has a "bridge…"
                        // key, so all four stay faint.
                        Circle(
                            center = victim,
                            radius = zoneRadiusKm * 1000,
                            fillColor = Color(0x26FFC93C),
                            strokeColor = Color(0xFFFFC93C),
                            strokeWidth = 5f,
                            zIndex = 1.5f,
                        )
                    }
                    // Anchor center marker.
                    Circle(
                        center = LatLng(aLat, aLng),
                        radius = 40.0,
                        fillColor = Color(0x8035A2FF),
                        strokeColor = Color(0xFF35A2FF),
                        strokeWidth = 4f, zIndex = 2f,
                    )
                }
            } else if (radiusKm > 0.0) {
                // Single estimate circle around the victim.
                Circle(
                    center = victim, radius = radiusKm * 1000,
                    fillColor = Color(0x14FF4D67),
                    strokeColor = Color(0xAAFF4D67),
                    strokeWidth = 3f, zIndex = 1f,
                )
            }
        }

        // ── Top pills: LIVE freshness + MOVING strategy ───────────────────────
        Row(Modifier.align(Alignment.TopStart).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Same 0–14 s window as the marker snippet, so the pill and the snippet agree.
            if (liveSecsAgo in 0..14) {
                Box(Modifier.background(Color(0xCC0F1524), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text("● LIVE", color = Color(0xFF35E08A), fontSize = 11.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
            if (moving) {
                Box(Modifier.background(Color(0xCC0F1524), RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text("MOVING · zone strategy active", color = Color(0xFFFFC93C),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // ── Recenter button ───────────────────────────────────────────────────
        Box(modifier = Modifier
                .align(Alignment.BottomStart).padding(10.dp).size(40.dp)
                .background(Color(0xCC0F1524), RoundedCornerShape(12.dp))
                .pointerInput(Unit) {
                    // This does not move the camera itself. It only lets the next victim fix
                    // animate to the victim.
                    detectTapGestures(onTap = {
                        /**
                         * The tap position is ignored; every tap resets the stored time to 0.
                         */
                        // Clearing the last gesture time lets the next victim
                        // fix recenter the camera again.
                        lastGestureAt = 0L
                    })
                },
            contentAlignment = Alignment.Center) {
            Icon(Icons.Default.CenterFocusStrong, contentDescription = "Recenter",
                modifier = Modifier.size(22.dp), tint = Color.White)
        }

        // ── Navigate (turn-by-turn to the victim) ────────────────────────────
        if (showNavigate && !(victimLat == 0.0 && victimLng == 0.0)) Box(
            modifier = Modifier
                .align(Alignment.BottomEnd).padding(10.dp)
                .background(sky, RoundedCornerShape(12.dp))
                .pointerInput(victimLat, victimLng) {
                    detectTapGestures(onTap = {
                        try {
                            // Tries the Google Maps app first.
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
                    })
                }
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Navigation, contentDescription = null,
                    modifier = Modifier.size(15.dp), tint = Color.White)
                Spacer(Modifier.width(5.dp))
                Text("NAVIGATE", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Four points at radiusKm from the given point, on the diagonal bearings.
private fun clusterCentersLatLng(lat: Double, lng: Double, radiusKm: Double): List<LatLng> {
    // Mean Earth radius in km. It turns radiusKm into an angular distance in radians.
    val r = 6371.0
    // The bearing order fixes the zone keys: index 0..3 gives z0 = NE, z1 = SE, z2 = SW, z3 = NW,
    // which must match the "z$i" keys.
    return listOf(45.0, 135.0, 225.0, 315.0).map { bearing ->
        val br = Math.toRadians(bearing)
        val la1 = Math.toRadians(lat); val lo1 = Math.toRadians(lng)
        val dr = radiusKm / r
        // Destination-point formula on a sphere: from (la1, lo1), travel the angular distance dr
        // along initial bearing br. For example, 3 km gives dr = 3 / 6371 ≈ 0.000471 rad.
        val la2 = asin(sin(la1) * cos(dr) + cos(la1) * sin(dr) * cos(br))
        val lo2 = lo1 + atan2(sin(br) * sin(dr) * cos(la1), cos(dr) - sin(la1) * sin(la2))
        LatLng(Math.toDegrees(la2), Math.toDegrees(lo2))
    }
}
