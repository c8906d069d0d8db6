/*
 * Draws a map panel with no API key. The victim's coordinates are projected to Web Mercator tile
 * indices at zoom 16, and the surrounding 5×3 block of 256-pixel tiles is downloaded concurrently
 * and stitched into one bitmap, which a Compose Canvas draws shifted so the victim sits at the
 * view's centre. gridPx maps any coordinate onto that stitched bitmap, so the trail, the responder
 * marker and the distance pill all share the image's offset. Tiles are fetched again only when the
 * victim moves into another tile or the user taps retry.
 */
package com.telrolin.guardian.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface2
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.util.Geo
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * LiveMapView — self-contained, no API key.
 * Fetches a 5×3 grid of 256px OpenStreetMap tiles and draws the whole stitched
 * bitmap at an offset keyed to the victim, so the victim dot stays at the
 * centre of the view. An optional responder position, a walking trail and the
 * distance between responder and victim are drawn on top.
 */
@Composable
fun LiveMapView(
    lat: Double,
    lng: Double,
    label: String,
    heightDp: Int = 220,
    respLat: Double = 0.0,
    respLng: Double = 0.0,
    trail: List<Pair<Double, Double>> = emptyList(),
    liveSecsAgo: Long = -1L,
) {
    // Captured during composition because the click handler below needs it to start an activity,
    // and it cannot read a CompositionLocal itself.
    val context = LocalContext.current
    val zoom = 16
    // At zoom 16 there are 2^16 = 65536 tiles per axis. gridPx and stitchTiles recompute the same n,
    // so the zoom must stay in step across all three.
    val n = 2.0.pow(zoom.toDouble())

    // Victim position in fractional tile coordinates at the current zoom
    val xf = (lng + 180.0) / 360.0 * n
    val latRad = Math.toRadians(lat)
    // Web Mercator y: at lat 0, tan 0 + 1/cos 0 = 1, ln 1 = 0, so yf = 0.5 × 65536 = 32768, the
    // middle row; y grows southward.
    val yf = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n
    // Tile containing the victim; the stitched grid is built around it
    val xt = floor(xf).toInt()
    // Example: xf = 32768.25 gives xt = 32768, so any longitude inside that tile keeps the same
    // key.
    val yt = floor(yf).toInt()

    // All three states are keyed on the tile, so crossing into a new tile discards the old bitmap,
    // shows the spinner and resets the retry count.
    val bmp = remember(xt, yt) { mutableStateOf<Bitmap?>(null) }
    val loading = remember(xt, yt) { mutableStateOf(true) }
    val attempt = remember(xt, yt) { mutableStateOf(0) }

    // Restarts, cancelling any running fetch, when the tile changes or attempt is bumped by the
    // retry row; moves within one tile reuse the bitmap.
    LaunchedEffect(xt, yt, attempt.value) {
        loading.value = true
        // Suspends while stitchTiles runs off the main thread; a null result drops the UI into the
        // fallback column.
        bmp.value = stitchTiles(zoom, xt, yt)
        loading.value = false
    }

    // Pixel position of the victim marker on the stitched 1280x768 canvas.
    // The stitched canvas covers grid columns xt-2..xt+2 (5 wide) and rows yt-1..yt+1 (3 tall).
    val victimPx = gridPx(n, xt, yt, lat, lng)

    // A responder exactly at (0.0, 0.0), the parameter defaults, counts as absent.
    val hasResp = respLat != 0.0 || respLng != 0.0
    val respPx = if (hasResp) gridPx(n, xt, yt, respLat, respLng) else null
    // -1.0 marks "no distance" and is checked again before the distance pill is drawn.
    val distKm = if (hasResp) Geo.distanceKm(respLat, respLng, lat, lng) else -1.0

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(surface2)
    ) {
        val b = bmp.value
        if (b != null) {
            // Keyed on the bitmap so the conversion runs once per fetch rather than on every
            // recomposition.
            val img = remember(b) { b.asImageBitmap() }
            // The IMAGE is drawn offset so the victim lands on screen centre.
            // (canvas is anchored 2 tiles left + 1 tile above the origin tile)
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                // Since the victim's fractional tile position lies in [xt, xt+1), victimPx.x is
                // always in 512..768; example: fx = 32768.25 gives 576, and a 1000 px wide canvas
                // gives cx = 500 and ox = -76.
                val ox = (cx - victimPx.first.toFloat())
                val oy = (cy - victimPx.second.toFloat())

                // ── tile image, panned by (ox,oy) so victim is centred ──
                drawImage(image = img, topLeft = Offset(ox, oy))

                // ── WALKING TRAIL: line through recent GPS points ──
                if (trail.size >= 2) {
                    // Every trail point uses the same tile origin as the image, so points outside
                    // the 5×3 grid still plot, just beyond the bitmap edge.
                    val path = androidx.compose.ui.graphics.Path()
                    trail.forEachIndexed { i, p ->
                        val pp = gridPx(n, xt, yt, p.first, p.second)
                        val x = pp.first.toFloat() + ox
                        val y = pp.second.toFloat() + oy
                        // The first point starts the path; each later point adds a segment, so the
                        // order of the list is the drawing order.
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    drawPath(path, Color(0xFFFF5A5A),
                        style = Stroke(width = 6f, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                }

                // ── RESPONDER → VICTIM dashed connecting line ──
                if (respPx != null) {
                    // The responder is plotted in image pixels and then shifted by the same (ox,
                    // oy) as the tiles.
                    val rx = respPx.first.toFloat() + ox
                    val ry = respPx.second.toFloat() + oy
                    drawLine(
                        color = Color(0xFF41B6FF),
                        start = Offset(rx, ry),
                        end = Offset(cx, cy),
                        strokeWidth = 5f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 14f), 0f)
                    )
                    // responder marker
                    drawCircle(Color.White, 15f, Offset(rx, ry))
                    // A white disc of radius 15 under a blue one of radius 11 leaves a 4 px white
                    // ring.
                    drawCircle(Color(0xFF1E88E5), 11f, Offset(rx, ry))
                }

                // ── VICTIM centre marker ──
                drawCircle(Color(0x33FF3B3B), 34f, Offset(cx, cy))
                // Drawn after the trail and responder line so the victim marker stays on top.
                drawCircle(Color.White, 17f, Offset(cx, cy))
                drawCircle(Color(0xFFE53935), 12f, Offset(cx, cy))

                // Label pill
                val name = label.take(16)
                // Pixel sizes here are raw canvas units, not dp, so the text does not scale with
                // screen density.
                val tp = android.graphics.Paint().apply {
                    isAntiAlias = true; textSize = 34f; color =
                    android.graphics.Color.WHITE; typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                // The width of the cut-off name centres both the pill and the text on cx.
                val tw = tp.measureText(name)
                val pill = android.graphics.Paint().apply {
                    isAntiAlias = true; color = android.graphics.Color.parseColor("#CC101826")
                }
                // Text and rounded rects go through the platform canvas because this DrawScope
                // offers no text drawing.
                drawIntoCanvas { c ->
                    c.nativeCanvas.drawRoundRect(
                        cx - tw / 2 - 18, cy - 92f, cx + tw / 2 + 18, cy - 44f, 22f, 22f, pill
                    )
                    // Baseline at cy-58 sits inside the pill spanning cy-92..cy-44, above the
                    // victim's 34 px halo.
                    c.nativeCanvas.drawText(name, cx - tw / 2, cy - 58f, tp)
                    // Distance pill between responder and victim
                    if (respPx != null && distKm >= 0) {
                        // Midpoint of the dashed responder-to-victim line, so the distance label
                        // sits on that line.
                        val mx = (respPx.first.toFloat() + ox + cx) / 2f
                        val my = (respPx.second.toFloat() + oy + cy) / 2f
                        val distTxt = Geo.prettyDistance(distKm)
                        val dw = tp.measureText(distTxt)
                        val dpill = android.graphics.Paint().apply {
                            isAntiAlias = true; color =
                            android.graphics.Color.parseColor("#CC1E88E5")
                        }
                        c.nativeCanvas.drawRoundRect(
                            mx - dw / 2 - 14, my - 46f, mx + dw / 2 + 14, my + 2f, 18f, 18f, dpill
                        )
                        // Reuses the white bold label paint, so both pills share the same text
                        // style.
                        c.nativeCanvas.drawText(distTxt, mx - dw / 2, my - 12f, tp)
                    }
                }
            }

            // LIVE badge top-start, showing how fresh the position is
            val liveTxt = when {
                // Ages 0 to 14 seconds count as live; the default -1 falls through to the generic
                // map label.
                liveSecsAgo in 0..14 -> "● LIVE"
                liveSecsAgo > 14     -> "● ${liveSecsAgo}s ago"
                else                 -> "● LIVE MAP"
            }
            val liveColor = when {
                liveSecsAgo in 0..14 -> ok
                // Reached only for 15 seconds or more, since the first branch already took 0..14;
                // negative ages keep the ok colour.
                liveSecsAgo >= 0     -> gold
                else                 -> ok
            }
            Text(
                liveTxt,
                color = liveColor, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                    .background(bgBlack.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )

            // "Open ↗" opens the location in a maps app, falling back to Google Maps in the browser
            Text("Open ↗", color = sky, fontSize = 11.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .background(bgBlack.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                    .clickable {
                        // The label is URI-encoded so spaces or parentheses in it cannot break the
                        // query.
                        val geoUri = android.net.Uri.parse(
                            "geo:$lat,$lng?q=$lat,$lng(${android.net.Uri.encode(label)})&z=17"
                        )
                        // If no activity can handle the geo URI, startActivity throws and the web
                        // URL is tried; a second failure is swallowed and the tap does nothing.
                        try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, geoUri)) } catch (e: Exception) {
                            try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://maps.google.com/?q=$lat,$lng"))) } catch (_: Exception) {}
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 3.dp))

            // Attribution shown over the tile image whenever it is displayed.
            Text(
                "© OpenStreetMap", color = textMid, fontSize = 9.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)
            )
        } else {
            // Shown whenever no bitmap exists: a spinner while a fetch runs, or a text fallback
            // with a retry link once it returned null.
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = sky)
                    Spacer(Modifier.height(8.dp))
                    Text("Loading map…", color = textMid, fontSize = 12.sp)
                } else {
                    Icon(Icons.Default.LocationOn, null, modifier = Modifier.size(34.dp), tint = sky)
                    Spacer(Modifier.height(6.dp))
                    Text(label, color = textHigh, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Five decimal places keep the coordinates readable while no map image is
                    // shown.
                    Text("${"%.5f".format(lat)}, ${"%.5f".format(lng)}", color = textMid, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    // Bumping attempt is a LaunchedEffect key, so the fetch runs again; loading is
                    // set back to true at its start.
                    Row(
                        modifier = Modifier.clickable { attempt.value = attempt.value + 1 },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp), tint = sky)
                        Spacer(Modifier.width(4.dp))
                        Text("Tap to retry", color = sky, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Helper: convert a lat/lng to the stitched-grid pixel position
private fun gridPx(n: Double, xt: Int, yt: Int, la: Double, lo: Double): Pair<Double, Double> {
    // Same projection as xf/yf above; n must come from the same zoom as xt and yt.
    val fx = (lo + 180.0) / 360.0 * n
    val lr = Math.toRadians(la)
    val fy = (1.0 - ln(tan(lr) + 1.0 / cos(lr)) / PI) / 2.0 * n
    // Tiles are 256 px wide and the grid's left column is xt-2, so fx = xt + 0.25 gives (2.25) ×
    // 256 = 576.
    val px = (fx - (xt - 2)) * 256.0
    // The top row is yt-1, so the victim's row always lands in 256..512.
    val py = (fy - (yt - 1)) * 256.0
    return Pair(px, py)
}

/**
 * Stitch a grid of tiles centered on (xt,yt): dx -2..2 (5 cols) × dy -1..1 (3 rows) → 1280×768.
 * Returns null when no tile could be loaded.
 */
private suspend fun stitchTiles(zoom: Int, xt: Int, yt: Int): Bitmap? = withContext(Dispatchers.IO) {
    // Any failure, including bitmap allocation, yields null rather than propagating to the
    // LaunchedEffect.
    try {
        val n = 2.0.pow(zoom.toDouble())
        // 1280 = 5 × 256 and 768 = 3 × 256, matching the dx and dy ranges below.
        val grid = Bitmap.createBitmap(1280, 768, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(grid)
        // This fill stays visible wherever a tile is off the map edge or failed to load.
        c.drawColor(android.graphics.Color.parseColor("#0b1220"))
        // Bitmap filtering smooths the tiles when they are drawn onto the grid.
        val p = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
        var any = false
        // coroutineScope returns only after every async child finishes, and a failure in one
        // cancels the rest before reaching the outer catch.
        coroutineScope {
            // Indices outside 0 until n are skipped; example: xt = 0 drops dx = -2 and -1, leaving
            // a blank strip on the left.
            val jobs = (-1..1).flatMap { dy ->
                (-2..2).map { dx ->
                    val tx = xt + dx; val ty = yt + dy
                    if (tx < 0 || ty < 0 || tx >= n || ty >= n) null
                    else async(Dispatchers.IO) { Triple(dx, dy, fetchTile(zoom, tx, ty)) }
                }
            }.filterNotNull()
            // The downloads run in parallel; awaiting in list order only fixes the order in which
            // they are painted.
            for (j in jobs) {
                val (dx, dy, tile) = j.await()
                if (tile != null) {
                    any = true
                    // Places each tile by its grid offset: dx = -2 maps to x 0 and dx = 2 to x
                    // 1024; dy = -1 maps to y 0.
                    c.drawBitmap(tile, ((dx + 2) * 256).toFloat(), ((dy + 1) * 256).toFloat(), p)
                }
            }
        }
        if (any) grid else null
    } catch (e: Exception) { null }
}

/** Try OSM mirrors for a single tile (a → b → c). */
private fun fetchTile(z: Int, x: Int, y: Int): Bitmap? {
    // The three hosts are tried strictly in this order per tile.
    val urls = listOf(
        "https://a.tile.openstreetmap.org/$z/$x/$y.png",
        "https://b.tile.openstreetmap.org/$z/$x/$y.png",
        "https://c.tile.openstreetmap.org/$z/$x/$y.png"
    )
    for (u in urls) {
        try {
            val conn = URL(u).openConnection() as HttpURLConnection
            // Each host gets at most 5 s to connect and 5 s per read, so a tile can take several
            // such timeouts before giving up.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "SafeWalkApp/1.0 (safety app)")
            // The first host whose request does not throw ends the loop; if decoding returns null,
            // that null is returned without trying the remaining hosts.
            return conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { /* try next */ }
    }
    // Reached only when all three hosts threw.
    return null
}
