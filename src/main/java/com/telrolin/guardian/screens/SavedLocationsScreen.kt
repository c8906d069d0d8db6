/*
 * Shows the signed-in user's saved places, loaded once per uid from the user repository, and lets
 * the user add one at the phone's last-known location or delete one from the list. The state lives
 * in remember inside SavedLocationsScreen: places, loading, showAdd and loadFailed. The dialog
 * callback and every row's delete button read and write that same state. Every change goes through
 * persist, which shows the new list at once, tries the save and puts the old list back if the save
 * throws. AddPlaceDialog only gathers a name and a radius; the caller validates them, reads the
 * location and saves.
 */
package com.telrolin.guardian.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.SavedPlace
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.amber
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import kotlinx.coroutines.launch

/**
 * Manage the user's saved places. Each place is { name, lat, lng, radiusKm }.
 *
 * Add flow: user names the place, then taps "Use current location";
 * the fix is read from the phone's last-known location and saved.
 * Delete flow: remove button per row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavedLocationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Read again on every recomposition. It is null when no user is signed in; then nothing is
    // loaded, and adds and deletes change only the list on screen.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    var places by remember { mutableStateOf<List<SavedPlace>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var showAdd by remember { mutableStateOf(false) }
    // Set when the stored places could not be read, so an add can't overwrite them with one place.
    var loadFailed by remember { mutableStateOf(false) }

    // Keyed on uid, so the load runs again if the signed-in user changes. loading is cleared after
    // both the success and the failure path, and also when uid is null, so the spinner is not left
    // running in those cases.
    LaunchedEffect(uid) {
        if (uid != null) {
            // A missing profile or a null savedLocations gives an empty list without setting
            // loadFailed, so adds stay allowed. Only a thrown exception blocks them.
            try { places = ServiceLocator.userRepo.getProfile(uid)?.savedLocations ?: emptyList() }
            catch (_: Exception) { loadFailed = true }
        }
        loading = false
    }

    // The shown list is updated before the save is attempted, and put back with a message when the
    // save throws; the result says whether it was stored. When uid is null only the list changes.
    suspend fun persist(list: List<SavedPlace>): Boolean {
        // The snapshot taken at call time is what a failed save restores. Example: places is [A,
        // B] and A is deleted; [B] shows at once, and if saveLocations throws, [A, B] comes back
        // and false is returned.
        val before = places
        places = list
        if (uid != null) {
            try { ServiceLocator.userRepo.saveLocations(uid, list) } catch (_: Exception) {
                // showSnackbar suspends until the message is dismissed, so the caller gets false
                // only after the user has seen it.
                places = before; snackbar.showSnackbar("Couldn't save your places. Check your connection and try again."); return false }
        }
        return true
    }

    // The dialog is only in the composition while showAdd is true. Closing it drops its remembered
    // fields, so each opening starts with an empty name and a radius of "1".
    if (showAdd) {
        // The callback closes the dialog first, then checks in order: blank name, failed load,
        // duplicate name, then permission and location fix. The first check that fails shows its
        // message and stops.
        AddPlaceDialog(
            onDismiss = { showAdd = false },
            onUseCurrent = { name, radius ->
                showAdd = false
                scope.launch {
                    // Read the current GPS fix and save it as a place.
                    val cleanName = name.trim()
                    // A name of only spaces trims to empty and is rejected here.
                    if (cleanName.isEmpty()) {
                        snackbar.showSnackbar("Please enter a name for this place.")
                        return@launch
                    }
                    // Without this check, an empty list left by a failed load would be saved as
                    // just the one new place.
                    if (loadFailed) {
                        snackbar.showSnackbar("Couldn't load your saved places, so none can be added now. Try again later.")
                        return@launch
                    }
                    // Names are compared case-insensitively, so "home" is rejected when "Home"
                    // exists.
                    if (places.any { it.name.equals(cleanName, ignoreCase = true) }) {
                        snackbar.showSnackbar("You already have a saved place called \"$cleanName\".")
                        return@launch
                    }

                    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Only fine location is checked. With only coarse location granted, fix is
                    // null and the user gets the no-fix message.
                    val granted = PackageManager.PERMISSION_GRANTED ==
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

                    // runCatching turns an exception from either provider into null for that
                    // provider. Example: GPS fix time 1000 and network fix time 5000 picks the
                    // network fix. If both are null, maxByOrNull returns null.
                    val fix = if (!granted) null else {
                        // Try last-known fix from each provider; pick the most recent one.
                        listOf(
                            runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull(),
                            runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
                        ).mapNotNull { it }
                            .maxByOrNull { it.time }
                    }

                    // null covers both a missing permission and no cached fix. No fresh location
                    // request is made, so the user is asked to warm up location in another app.
                    if (fix == null) {
                        snackbar.showSnackbar(
                            "Couldn't get a GPS fix. Open Maps or another navigation app once to warm up " +
                                "your location, then try again."
                        )
                        return@launch
                    }

                    val newPlace = SavedPlace(
                        name = cleanName,
                        lat = fix.latitude,
                        lng = fix.longitude,
                        radiusKm = radius
                    )
                    // On failure, persist has already shown its message and restored the list, so
                    // this only stops before the success message.
                    if (!persist(places + newPlace)) return@launch
                    snackbar.showSnackbar("Saved \"$cleanName\".")
                }
            }
        )
    }

    Scaffold(
        containerColor = bgBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Saved Locations") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Save this location") },
                icon = { Icon(Icons.Rounded.Add, null) },
                onClick = { showAdd = true },
                containerColor = blueElectric
            )
        }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text(
                "Save places you care about — home, work, your parents' house. " +
                    "If an emergency happens near a saved place, you'll be alerted even " +
                    "when you're not there, so you can call or send help to someone nearby.",
                color = textMid, fontSize = 13.sp, lineHeight = 19.sp
            )
            Spacer(Modifier.height(14.dp))

            // Checking loading first keeps the empty-list text from flashing before the load ends.
            // After a failed load, the empty text is what shows.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), Alignment.Center) {
                    CircularProgressIndicator(color = blueElectric)
                }
            } else if (places.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), Alignment.Center) {
                    Text(
                        "No saved places yet. Tap “Save this location” while you're at a place " +
                            "you want to watch.",
                        color = textMid, fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A local copy makes count, key and itemContent index the same list, even if
                    // places is replaced while items are being built.
                    val savedPlaces = places
                    items(
                        count = savedPlaces.size,
                        key = { idx -> savedPlaces[idx].id },
                        itemContent = { idx: Int ->
                            val p = savedPlaces[idx]
                            androidx.compose.foundation.layout.Row(
                                modifier = Modifier.fillMaxWidth().background(
                                    surface1,
                                    androidx.compose.foundation.shape.RoundedCornerShape(14.dp)
                                ).border(
                                    1.dp,
                                    lineSoft,
                                    androidx.compose.foundation.shape.RoundedCornerShape(14.dp)
                                ).padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                            ) {
                                Icon(
                                    Icons.Default.Home,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = sky
                                )
                                Spacer(Modifier.width(12.dp))
                                androidx.compose.foundation.layout.Column(
                                    Modifier.weight(1f),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // Places added here are trimmed and never blank, but stored
                                    // data may still hold blank names.
                                    Text(text = p.name.ifBlank { "Unnamed place" }, color = textHigh, fontWeight = FontWeight.SemiBold)
                                    // format uses the default locale, so the decimal separator can
                                    // be a comma. Example: radius 1.0, lat 12.345678 and lng 3.2
                                    // show as "1.0 km radius · 12.3457, 3.2000".
                                    Text(
                                        text = "%.1f".format(p.radiusKm) + " km radius · " +
                                            "%.4f".format(p.lat) + ", " +
                                            "%.4f".format(p.lng),
                                        color = textMid,
                                        fontSize = 12.sp
                                    )
                                }
                                IconButton(onClick = {
                                    scope.launch {
                                        // Removes every element equal to p under SavedPlace's
                                        // equals, then saves the shorter list. With a null uid,
                                        // the removal is only on screen.
                                        persist(places.filterNot { it == p })
                                    }
                                }) {
                                    Icon(Icons.Rounded.Delete, "Delete", tint = textMid)
                                }
                            }
                        }
                    )
                    // Extra space at the end lets the last row scroll clear of the floating
                    // button.
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }
    }
}

/**
 * Holds the typed name and radius text as its own state. Confirming passes the name untrimmed and
 * the radius already parsed. It never closes itself; the caller hides it through showAdd.
 */
@Composable
private fun AddPlaceDialog(
    onDismiss: () -> Unit,
    onUseCurrent: (name: String, radiusKm: Double) -> Unit
) {
    var name by remember { mutableStateOf("") }
    // Kept as text so that partial input such as "1." can be typed without being rejected.
    var radius by remember { mutableStateOf("1") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onUseCurrent(name, radius.toDoubleOrNull()?.takeIf { it > 0 } ?: 1.0)
            }) { Text("Use current location") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Save a location") },
        text = {
            Column {
                Text(
                    "Give the place a name and a radius. We'll use your current GPS location.",
                    color = textMid, fontSize = 13.sp
                )
                Spacer(Modifier.height(12.dp))
                GField(name, { name = it }, "Name (e.g. Home, Office)", KeyboardType.Text)
                Spacer(Modifier.height(8.dp))
                GField(radius, { radius = it }, "Radius in km (e.g. 1)", KeyboardType.Decimal)
            }
        },
        containerColor = surface1
    )
}
