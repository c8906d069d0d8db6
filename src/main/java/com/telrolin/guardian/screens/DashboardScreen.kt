/*
 * Shows a dashboard of alert statistics and recent alerts. DashboardScreen gets a
 * DashboardViewModel, asks it to load once, and draws whatever its state flow holds. While
 * loading, only a centred spinner is shown. Otherwise it shows a grid of four StatCards and two
 * lists of AlertRows, one for alerts sent and one for alerts received. Each row's View button
 * passes that alert's id to onOpenAlert, and the back arrow calls onBack. dateOf turns millisecond
 * timestamps into local date strings for the rows.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.DashboardViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onBack: () -> Unit,
    onOpenAlert: (sosId: String) -> Unit
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recomposition
    // reuses the same object and its state rather than creating a new one.
    val vm: DashboardViewModel = viewModel()
    // Delegating to collectAsState makes the screen recompose each time the view model emits a new
    // state, including the switch from loading to loaded.
    val st by vm.state.collectAsState()

    // The Unit key never changes, so load runs once when the screen enters composition, not on
    // every recomposition; leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dashboard", color = textHigh) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = blueElectric
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        },
        containerColor = bgBlack
    ) { pad ->
        if (st.loading) {
            // padding(pad) applies the Scaffold insets so the spinner is centred in the area below
            // the top bar.
            Box(Modifier.padding(pad).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = blueElectric)
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp)
            ) {
                // All content sits in a single item, so both alert lists are composed together
                // inside it rather than as separate lazy items.
                item {
                    // Stats grid
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each card gets weight(1f), so the two cards split the row width equally
                        // after the 10dp gap between them.
                        StatCard(Icons.Filled.Shield, "${st.respondersWhoCameForMe}", "Responders who came", blueElectric, Modifier.weight(1f))
                        StatCard(Icons.Filled.Mic, "${st.evidenceCount}", "Evidence", gold, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The "Alerts received" card shows helpedCount, and the "Alerts sent" card
                        // below shows mySosCount.
                        StatCard(Icons.Filled.Warning, "${st.helpedCount}", "Alerts received", Color(0xFFFFB347), Modifier.weight(1f))
                        StatCard(Icons.Filled.Send, "${st.mySosCount}", "Alerts sent", sosRed, Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(20.dp))
                    Text("Recent alerts sent", color = textHigh, fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    if (st.myAlerts.isEmpty()) {
                        Text("No alerts sent yet.", color = textMid, fontSize = 12.5.sp)
                    } else {
                        // Each row's click captures its own record, so View opens that record's
                        // alertId; startedAt is formatted through dateOf.
                        st.myAlerts.forEach { r -> AlertRow("Alert", dateOf(r.startedAt), r.status) { onOpenAlert(r.alertId) } }
                    }

                    Spacer(Modifier.height(14.dp))
                    Text("Recent alerts received", color = textHigh, fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    if (st.helpedAlerts.isEmpty()) {
                        Text("No alerts received.", color = textMid, fontSize = 12.5.sp)
                    } else {
                        st.helpedAlerts.forEach { r ->
                            AlertRow("Alert", dateOf(r.startedAt), r.status) { onOpenAlert(r.alertId) }
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

/**
 * Draws a rounded tile with an icon, a large value and a label. The caller's modifier comes first
 * in the chain, so a weight set by the parent Row sizes the tile before the background is drawn.
 */
@Composable
private fun StatCard(
    icon: ImageVector,
    value: String,
    label: String,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // The modifiers run in order: background, then border, then padding. The 14dp padding
    // therefore sits inside the filled and outlined shape.
    Column(
        modifier = modifier
            .background(surface1, RoundedCornerShape(18.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(18.dp))
            .padding(14.dp)
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(8.dp))
        Text(value, color = textHigh, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textMid, fontSize = 12.sp)
    }
}

/**
 * Draws one alert as a card with a title and an optional subtitle on the left, a status badge, and
 * a View button. This function is public, so other screens can use it too.
 */
@Composable
fun AlertRow(title: String, sub: String, status: String, onClick: () -> Unit) {
    // The bottom padding comes before background, so the 8dp gap between rows lies outside the
    // filled card.
    Row(
        modifier = Modifier
            .fillMaxWidth().padding(bottom = 8.dp)
            .background(surface1, RoundedCornerShape(14.dp))
            .border(1.dp, lineSoft, RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take the remaining width, which pushes the badge and
        // button to the trailing edge.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp, top = 12.dp, bottom = 12.dp)) {
            Text(title, color = textHigh, fontWeight = FontWeight.SemiBold, fontSize = 14.5.sp)
            if (sub.isNotBlank()) Text(sub, color = textMid, fontSize = 12.sp)
        }
        // Only "active" and "pending_safe" get their own colours. Every other status, including
        // unknown strings such as "closed", falls to the green resolved style.
        val badgeColor = when (status) {
            "active" -> sosRed.copy(alpha = 0.18f)
            "pending_safe" -> gold.copy(alpha = 0.16f)
            else -> ok.copy(alpha = 0.16f)
        }
        Box(
            modifier = Modifier
                .padding(end = 10.dp)
                .background(badgeColor, RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // The label and text colour repeat the same three-way split as badgeColor. A new
            // status must be added to all three when blocks, or its badge and text will disagree.
            Text(
                when (status) {
                    "active" -> "ACTIVE"
                    "pending_safe" -> "AWAITING YOU"
                    else -> "Resolved"
                },
                color = when (status) {
                    "active" -> sosRed
                    "pending_safe" -> gold
                    else -> ok
                },
                fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
        TextButton(onClick = onClick) { Text("View") }
    }
}

/**
 * Timestamps of zero or below show a dash; for example, 0 gives "—". Other values are formatted in
 * the device locale and default time zone, with a new formatter built on each call.
 */
private fun dateOf(ts: Long): String =
    if (ts <= 0L) "—" else SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault()).format(Date(ts))
