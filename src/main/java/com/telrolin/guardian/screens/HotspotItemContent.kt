package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.data.HotspotRepository
import com.telrolin.guardian.model.Hotspot
import com.telrolin.guardian.ui.theme.Gold
import com.telrolin.guardian.ui.theme.LineSoft
import com.telrolin.guardian.ui.theme.Surface1
import com.telrolin.guardian.ui.theme.TextHigh
import com.telrolin.guardian.ui.theme.TextMid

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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Surface1, RoundedCornerShape(14.dp))
                .border(1.dp, LineSoft, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Has no content description because the icon is decorative, so screen readers skip
            // it.
            Icon(
                Icons.Default.Warning,
                null,
                Modifier.size(22.dp),
                Gold,
            )
            Spacer(Modifier.width(12.dp))
            // The weight takes the leftover width, keeping the remove button pinned at the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    z.name.ifBlank { "Zone" },
                    color = TextHigh,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Formats with the default locale, so the decimal separator may be a comma; for
                // example, lat 12.34567 shows as 12.3457.
                Text(
                    "${z.radiusMeters} m radius · ${"%.4f".format(z.lat)}, ${"%.4f".format(z.lng)}",
                    color = TextMid,
                    fontSize = 12.sp,
                )
            }
            // Removal goes through removeZone with both the repository and the shown list state.
            IconButton(
                onClick = {
                    removeZone(repo, z, zones)
                },
            ) {
                Icon(Icons.Default.Delete, "Remove")
            }
        }
    })
}
