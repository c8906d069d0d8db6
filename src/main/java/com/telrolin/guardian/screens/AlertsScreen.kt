/*
 * Shows the nearby active SOS alerts held by AlertsViewModel, or a loading or empty state when
 * there are none. The screen collects the view model's alerts and nearbyLoading flows as Compose
 * state and asks the view model to start for the current user. A non-empty list is split by alert
 * type into victim alerts and responder backup requests, each under its own counted header. Every
 * alert is drawn by AlertCard, whose tap hands the alert's id back through onOpen. Each card
 * colours its border and its coverage line by how many responders the alert has.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.model.SosAlert
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.surface2
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AlertsViewModel

/** Active SOS alerts nearby. Shows per-alert responder coverage,
 * warns when nobody is responding, and lets helpers open an alert. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(
    me: User?,
    onOpen: (alertId: String) -> Unit,
    onBack: () -> Unit
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions reuse the same view model and its flows instead of creating new ones.
    val vm: AlertsViewModel = viewModel()
    // Each new list emitted by the flow recomposes the screen, and whether that list is empty
    // picks the whole branch below.
    val alerts by vm.alerts.collectAsState()
    val nearbyLoading by vm.nearbyLoading.collectAsState()
    // Keyed on me, so start runs on first composition and again whenever me changes, including to
    // or from null, but not on ordinary recompositions.
    LaunchedEffect(me) { vm.start(me) }

    Scaffold(
        containerColor = bgBlack,
        topBar = {
            TopAppBar(
                title = { Text("Nearby alerts", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = bgBlack,
                    titleContentColor = textHigh
                )
            )
        }
    ) { pad ->
        if (alerts.isEmpty()) {
            // This branch covers the empty list: a spinner while nearbyLoading is true, otherwise
            // the "all quiet" message.
            Box(
                modifier = Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // nearbyLoading is read only here, so once any alert arrives the list is shown
                    // even if loading is still true.
                    if (nearbyLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(44.dp),
                            color = blueElectric,
                            strokeWidth = 3.dp
                        )
                        Spacer(Modifier.height(18.dp))
                        Text(
                            "Checking your area…",
                            color = textHigh,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Fetching live alerts around you.",
                            color = textMid,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .size(70.dp)
                                .background(surface1, CircleShape)
                                .border(1.dp, lineGlow, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.NotificationsActive,
                                contentDescription = null,
                                modifier = Modifier.size(30.dp),
                                tint = blueElectric
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "All quiet nearby",
                            color = textHigh,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Active SOS alerts within 5 km appear here in real time.",
                            color = textMid,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        } else {
            // The split compares against the exact string "responder_backup", so any other
            // alertType, including a blank one, is a victim alert, and each alert lands in exactly
            // one of the two lists.
            val victimAlerts = alerts.filter { it.alertType != "responder_backup" }
            val backupAlerts = alerts.filter { it.alertType == "responder_backup" }
            LazyColumn(
                modifier = Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // A section and its header are emitted only when that section has alerts, so an
                // empty group leaves no stray title.
                if (victimAlerts.isNotEmpty()) {
                    item {
                        Text(
                            "Alerts needing help · ${victimAlerts.size}",
                            color = textMid,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                    // Both sections share one LazyColumn, so alertId must be unique across the
                    // whole alerts list; Compose rejects a key that is used twice in the same lazy
                    // list.
                    items(victimAlerts, key = { it.alertId }) { a ->
                        Spacer(Modifier.height(12.dp))
                        // The spacer above each card sits inside the same item, so every card,
                        // including the first, gets 12 dp above it.
                        AlertCard(a) { onOpen(a.alertId) }
                    }
                }
                if (backupAlerts.isNotEmpty()) {
                    item {
                        // The 24 dp gap separates the backup section from the victim cards above
                        // it; with no victim section it is 0 dp, so the backup header sits at the
                        // top.
                        Spacer(Modifier.height(if (victimAlerts.isNotEmpty()) 24.dp else 0.dp))
                        Text(
                            "Responders needing backup · ${backupAlerts.size}",
                            color = textMid,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                    items(backupAlerts, key = { it.alertId }) { a ->
                        Spacer(Modifier.height(12.dp))
                        AlertCard(a) { onOpen(a.alertId) }
                    }
                }
            }
        }
    }
}

/**
 * AlertCard draws one alert as a tappable rounded card: a header row with icon, optional backup
 * label, name, distance and clip count, then a coverage row. A single responder count decides both
 * the border and the coverage colour and wording.
 */
@Composable
private fun AlertCard(a: SosAlert, onClick: () -> Unit) {
    // Threshold for "well covered": for example, 2 responders gives gold and "needs 1 more", while
    // 3 or more gives ok.
    val minResponders = 3
    val responders = a.responders.size
    // An alert with zero responders gets a 2 dp sosRed border instead of a 1 dp lineGlow border
    // and red warning wording below.
    val uncovered = responders == 0

    // A negative distance means unknown. Under 1 km the value is turned into truncated metres, so
    // 0.4567 becomes "456 m away"; otherwise one decimal is shown, so 2.34 becomes "2.3 km away".
    // format uses the default locale, so the decimal separator may be a comma.
    val distText = when {
        a.distanceKm < 0 -> "distance unknown"
        a.distanceKm < 1.0 -> "${(a.distanceKm * 1000).toInt()} m away"
        else -> "%.1f km away".format(a.distanceKm)
    }

    // The whole card is the tap target: detectTapGestures calls onClick on a tap without drawing a
    // ripple, and the padding is applied after the background, border and tap modifiers, so those
    // cover the full card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                surfaceGradient(),
                RoundedCornerShape(18.dp)
            )
            .border(
                width = if (uncovered) 2.dp else 1.dp,
                color = if (uncovered) sosRed else lineGlow,
                shape = RoundedCornerShape(18.dp)
            )
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .background(sosRed.copy(alpha = .16f), RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Warning, contentDescription = null, tint = sosRed)
            }
            Spacer(Modifier.width(13.dp))
            Column(modifier = Modifier.weight(1f)) {
                // This is the same "responder_backup" check the screen uses to split the list, so
                // every card in the backup section shows the gold label.
                if (a.alertType == "responder_backup") {
                    Text(
                        "⚠ RESPONDER NEEDS HELP",
                        color = gold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // A blank or whitespace-only name falls back to "Someone nearby".
                Text(
                    a.victimName.ifBlank { "Someone nearby" },
                    color = textHigh,
                    fontWeight = FontWeight.Bold
                )
                // The clip count is the larger of the stored count and the loaded segment list:
                // segmentsCount 5 with 3 segments shows 5, and segmentsCount 0 with 2 segments
                // shows 2.
                Text(
                    distText + " · " + maxOf(a.segmentsCount, a.segments.size.toLong()) + " audio clip(s)",
                    color = textMid,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // "View →" is plain text with no handler of its own; a tap on it reaches the card's
            // tap handler.
            Text("View →", color = sky, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Zero responders gives sosRed, one or two give gold, and minResponders or more give
            // ok.
            val coverColor = when {
                uncovered -> sosRed
                responders < minResponders -> gold
                else -> ok
            }
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(coverColor, CircleShape)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = when {
                    // Wording is chosen by the same thresholds as coverColor, so a change to
                    // minResponders moves both.
                    uncovered -> "⚠ NO ONE is helping yet — please respond"
                    // For example, 1 responder reads "1 responding · needs 2 more"; the
                    // subtraction stays positive because this branch needs responders below
                    // minResponders.
                    responders < minResponders ->
                        "$responders responding · needs ${minResponders - responders} more"
                    else -> "$responders responding · well covered"
                },
                color = coverColor,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The card background blends surface2 into surface1; with no start or end given,
 * Brush.linearGradient runs from the top-left corner to the bottom-right corner of the drawn area.
 */
@Composable
private fun surfaceGradient(): Brush = Brush.linearGradient(listOf(surface2, surface1))
