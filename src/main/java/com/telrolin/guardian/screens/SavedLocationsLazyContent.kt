package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

internal class SavedLocationsLazyContent(
    private val placesDelegate: MutableState<List<com.telrolin.guardian.model.SavedPlace>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val uid: String,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) {
        // Read the list once so count, key and itemContent all index the same snapshot and cannot
        // disagree mid-composition.
        val savedPlaces = placesDelegate.value
        // Items are keyed by place id, which must be unique; a duplicate id makes the lazy list
        // throw.
        listScope.items(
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
                        // Empty or whitespace-only names fall back to a placeholder.
                        Text(text = p.name.ifBlank { "Unnamed place" }, color = textHigh, fontWeight = FontWeight.SemiBold)
                        // Uses the default locale, so the decimal mark may be a comma. For
                        // example, radius 2.5, lat 51.50736 and lng -0.12776 give "2.5 km radius ·
                        // 51.5074, -0.1278".
                        Text(
                            text = "%.1f".format(p.radiusKm) + " km radius · " +
                                "%.4f".format(p.lat) + ", " +
                                "%.4f".format(p.lng),
                            color = textMid,
                            fontSize = 12.sp
                        )
                    }
                    // The handler captures this row's place, so it acts on that place even after
                    // the list changes.
                    IconButton(
                        onClick = SavedLocationsClick(scope, placesDelegate, p, uid),
                        content = ComposableSingletonsSavedLocationsScreenKt.lambda5
                    )
                }
            }
        )
        // Trailing item, added after the places and present even when the list is empty.
        listScope.item(content = ComposableSingletonsSavedLocationsScreenKt.lambda6)
    }
}
