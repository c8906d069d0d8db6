package com.telrolin.guardian.screens

import android.content.Context
import android.location.Address
import android.location.Geocoder
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.model.ReportedPlace
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "share a place" form; all of its state is owned by the caller. */
class SafetyToolsReportForm(
    private val useSearchState: MutableState<Boolean>,
    private val chosenLatState: MutableState<Double>,
    private val chosenLngState: MutableState<Double>,
    private val chosenLabelState: MutableState<String>,
    private val searchQueryState: MutableState<String>,
    private val scope: CoroutineScope,
    private val searchingState: MutableState<Boolean>,
    private val searchErrorState: MutableState<String>,
    private val resultsState: MutableState<List<Address>>,
    private val context: Context,
    private val pnameState: MutableState<String>,
    private val preasonState: MutableState<String>,
    private val pnoteState: MutableState<String>,
    private val pradiusState: MutableState<String>
) {
    @Composable
    fun Content() {
        // These delegates write straight into the caller's states, so every edit here is visible
        // to whoever owns the form, and the values survive this composable leaving the screen.
        var useSearch by useSearchState
        var chosenLat by chosenLatState
        var chosenLng by chosenLngState
        var chosenLabel by chosenLabelState
        var searchQuery by searchQueryState
        val searching by searchingState
        val searchError by searchErrorState
        val results by resultsState

        Column {
            Text("Others within the radius get an awareness note — this never triggers an alarm.", color = textMid, fontSize = 12.5.sp)
            Spacer(Modifier.height(10.dp))

            Row {
                // Going back to pin mode clears any search pick, so a place found by search is
                // never kept once the user switches to pinning. Zero coordinates and an empty
                // label here mean nothing is chosen yet.
                OutlinedButton(onClick = {
                    useSearch = false
                    chosenLat = 0.0; chosenLng = 0.0; chosenLabel = ""
                }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (!useSearch) sky else lineSoft)) { Text("Pin on map", color = if (!useSearch) sky else textMid) }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { useSearch = true }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (useSearch) sky else lineSoft)) { Text("Search", color = if (useSearch) sky else textMid) }
            }

            if (useSearch) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it }, modifier = Modifier.weight(1f), label = { Text("Search address") }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))
                    Spacer(Modifier.width(6.dp))
                    // The button stays disabled while a search runs, so only one geocoding request
                    // is in flight from this form at a time.
                    TextButton(onClick = { runSearch(scope, searchQueryState, searchingState, searchErrorState, resultsState, context) }, enabled = !searching) { Text(if (searching) "Searching…" else "Search") }
                }
                if (searchError.isNotBlank()) Text(searchError, color = gold, fontSize = 11.5.sp)
                results.forEach { address ->
                    val label = (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }.take(90)
                    // Selection is matched by label text, not by coordinates, so two results with
                    // the same cut-down label both show as selected.
                    val sel = chosenLabel == label
                    Text("• $label", color = if (sel) ok else sky, fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().clickable { chosenLat = address.latitude; chosenLng = address.longitude; chosenLabel = label }.padding(vertical = 4.dp))
                }
                if (chosenLabel.isNotBlank()) Text("Selected: $chosenLabel", color = ok, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(6.dp))
            var pname by pnameState
            OutlinedTextField(value = pname, onValueChange = { pname = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Place name") }, singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))

            // Reason — shown to others in the safety advisory.
            Spacer(Modifier.height(10.dp))
            var preason by preasonState
            var pnote by pnoteState
            Text("What happened there?", color = textHigh, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Two reason buttons per row. For example, five reasons give rows of 2, 2 and 1.
            ReportedPlace.REASONS.chunked(2).forEach { rowReasons ->
                Row(Modifier.fillMaxWidth()) {
                    rowReasons.forEach { reason ->
                        val sel = preason == reason
                        OutlinedButton(onClick = { preason = reason }, modifier = Modifier.weight(1f).padding(end = 6.dp, bottom = 6.dp),
                            shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, if (sel) sky else lineSoft),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text(reason, color = if (sel) sky else textMid) }
                    }
                    // The filler keeps a lone last button at half width instead of letting it
                    // stretch across the row.
                    if (rowReasons.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // This is matched against the literal text "Other", so it only works while REASONS
            // contains exactly that string.
            val otherChosen = preason == "Other"
            OutlinedTextField(value = pnote, onValueChange = { pnote = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text(if (otherChosen) "Describe what happened (required)" else "Details (optional)") },
                minLines = 2, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky,
                    focusedBorderColor = if (otherChosen && pnote.isBlank()) gold else lineGlow,
                    unfocusedBorderColor = if (otherChosen && pnote.isBlank()) gold else lineSoft))
            if (preason.isBlank()) Text("Pick what happened — it's shown to others in the safety advisory.", color = gold, fontSize = 11.sp)
            if (otherChosen && pnote.isBlank()) Text("For “Other”, a short description is required.", color = gold, fontSize = 11.sp)

            Spacer(Modifier.height(6.dp))
            Text("Your report goes to the Northstar safety team for review before it appears to other users.", color = textMid, fontSize = 11.sp)

            Spacer(Modifier.height(8.dp))
            var pradius by pradiusState
            // The radius is kept as raw text and is not parsed or range-checked here.
            OutlinedTextField(value = pradius, onValueChange = { pradius = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Radius (m)") }, singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHigh, unfocusedTextColor = textHigh, cursorColor = sky, focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft))
        }
    }
}

/** Geocodes the query and publishes the matches, or an error message, into the given states. */
private fun runSearch(scope: CoroutineScope, query: MutableState<String>, searching: MutableState<Boolean>, error: MutableState<String>, results: MutableState<List<Address>>, context: Context) {
    // The error is cleared before the request starts, so an old message never sits next to new
    // results.
    searching.value = true
    error.value = ""
    scope.launch {
        try {
            // The lookup runs on the IO dispatcher to keep blocking network work off the main
            // thread. It asks for at most 5 matches, and the query is read when the block runs.
            val found = withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocationName(query.value, 5)
            }.orEmpty()
            // Results are replaced even when empty, so an old result list never outlives a new
            // query.
            results.value = found
            if (found.isEmpty()) error.value = "No matches found."
        } catch (e: Exception) {
            // When the search fails, the earlier results stay on screen and only this message is
            // set.
            error.value = "Search failed."
        } finally {
            // This always runs, even after a failure, so the button is re-enabled.
            searching.value = false
        }
    }
}
