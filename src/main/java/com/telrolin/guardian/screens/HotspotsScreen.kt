/*
 * Shows the danger-zone screen: a switch for alerts, a form that adds a zone centred on the
 * phone's current location with a typed radius, and the list of saved zones with a remove button
 * on each. One HotspotRepository per composition holds the data. The zones state is a copy read
 * from repo.list(), and it is read again after every add or remove so the list redraws.
 * HotspotsLazyListContent adds one keyed row per zone to the LazyColumn, HotspotItemContent builds
 * each row, and removeZone handles deletion.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.location.LocationProvider
import com.telrolin.guardian.model.Hotspot
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import kotlinx.coroutines.launch

/**
 * Danger zones: places where the app asks "Are you safe?" on arrival and sends an SOS if nobody
 * answers. Zones are kept on this phone only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotspotsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // remember keeps one repository for the life of this composition instead of building a new one
    // on every recomposition.
    val repo = remember { HotspotRepository(context) }
    // A MutableState holder rather than a delegated var, so the same holder can be passed to the
    // list helpers, which write the re-read list back into it. It is filled once at first
    // composition, so the list changes only after an add or remove made here.
    val zones = remember { mutableStateOf(repo.list()) }
    // Seeded once from repo.enabled; after that the switch callback keeps the local value and the
    // repository in step.
    var on by remember { mutableStateOf(repo.enabled) }
    var name by remember { mutableStateOf("") }
    // The radius is kept as text so the field can be empty or hold stray characters while typing;
    // it is parsed only when a zone is added.
    var radius by remember { mutableStateOf("200") }

    Scaffold(
        containerColor = bgBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Danger zones", color = textHigh, fontWeight = FontWeight.Bold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack),
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Danger-zone alerts", color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text("Entering a zone asks “Are you safe?”; with no answer an SOS is sent.",
                            color = textMid, fontSize = 12.sp)
                    }
                    // Updates the local state that drives the switch and saves the value through
                    // repo.enabled in the same callback.
                    Switch(checked = on, onCheckedChange = { on = it; repo.enabled = it })
                }
            }
            item {
                GCard {
                    Column(Modifier.padding(16.dp)) {
                        GField(name, { name = it }, "Zone name")
                        Spacer(Modifier.height(8.dp))
                        GField(radius, { radius = it }, "Radius (m)", KeyboardType.Number)
                        Spacer(Modifier.height(12.dp))
                        // loading is passed as false, so the button shows no progress indicator
                        // while the location lookup runs.
                        PrimaryButton("Add zone at my location", false) {
                            scope.launch {
                                // Anything that is not a positive integer becomes null: "", "abc",
                                // "0" and "-5" all fail, while "250" gives 250.
                                val meters = radius.toIntOrNull()?.takeIf { it > 0 }
                                // The location is requested only when the radius is valid, so a
                                // bad radius never starts a location lookup.
                                val pos = if (meters == null) null else LocationProvider(context).current()
                                // Branch order means a radius error is reported before any
                                // location error.
                                when {
                                    meters == null -> snackbar.showSnackbar("Enter the radius in metres.")
                                    pos == null -> snackbar.showSnackbar("Couldn't get your location. Turn on location and try again.")
                                    else -> {
                                        // The name is trimmed, so an all-space name is saved as
                                        // empty and later shown as "Zone". pos.first is stored as
                                        // the latitude and pos.second as the longitude.
                                        repo.add(Hotspot(name = name.trim(), lat = pos.first, lng = pos.second, radiusMeters = meters))
                                        // The list is read back from the repository rather than
                                        // appended to locally, so the screen shows what was
                                        // actually stored.
                                        zones.value = repo.list()
                                        // Only the name is cleared after a successful add; the
                                        // radius stays, ready for the next zone.
                                        name = ""
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Receives the LazyColumn's own scope, so the zone rows come after the switch and form
            // items.
            HotspotsLazyListContent(zones, repo, this)
        }
    }
}

internal fun HotspotsLazyListContent(
    zones: MutableState<List<Hotspot>>,
    repo: HotspotRepository,
    listScope: LazyListScope,
) {
    // zones.value is read inside the LazyColumn content, so each new list assigned after an add or
    // remove rebuilds these items.
    val items = zones.value
    // Keys rows by id so they keep their state across list changes; ids must be unique or
    // LazyColumn throws.
    listScope.items(
        count = items.size,
        key = { index -> items[index].id },
        itemContent = HotspotItemContent(items, repo, zones),
    )
}

// Row for one hotspot zone: warning icon, name and location summary, remove button.
internal fun HotspotItemContent(
    items: List<Hotspot>,
    repo: HotspotRepository,
    zones: MutableState<List<Hotspot>>,
): @Composable LazyItemScope.(index: Int) -> Unit {
    // Reads from the items snapshot captured when this lambda was built, so index is only valid
    // against that list, not a later zones.value.
    return (@Composable { index ->
        val z = items[index]
        // Background and border come before padding, so both cover the whole row, padding
        // included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surface1, RoundedCornerShape(14.dp))
                .border(1.dp, lineSoft, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Has no content description because the icon is decorative, so screen readers skip
            // it.
            Icon(
                Icons.Default.Warning,
                null,
                Modifier.size(22.dp),
                gold,
            )
            Spacer(Modifier.width(12.dp))
            // The weight takes the leftover width, keeping the remove button pinned at the row's
            // end.
            Column(Modifier.weight(1f)) {
                // ifBlank shows "Zone" for an empty or whitespace-only name.
                Text(
                    z.name.ifBlank { "Zone" },
                    color = textHigh,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Formats with the default locale, so the decimal separator may be a comma; for
                // example, lat 12.34567 shows as 12.3457.
                Text(
                    "${z.radiusMeters} m radius · ${"%.4f".format(z.lat)}, ${"%.4f".format(z.lng)}",
                    color = textMid,
                    fontSize = 12.sp,
                )
            }
            // Removal goes through removeZone with both the repository and the shown list state.
            IconButton(
                onClick = {
                    removeZone(repo, z, zones)
                },
            ) {
                // Unlike the warning icon, this one has a content description, so screen readers
                // announce the button as "Remove".
                Icon(Icons.Default.Delete, "Remove")
            }
        }
    })
}

/** Removes the zone from the phone and refreshes the shown list. */
private fun removeZone(repo: HotspotRepository, zone: Hotspot, zones: MutableState<List<Hotspot>>) {
    // Remove first, then re-read, so the list assigned next no longer contains this zone.
    repo.remove(zone)
    zones.value = repo.list()
}
