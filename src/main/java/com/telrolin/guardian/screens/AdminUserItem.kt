package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.danger
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AdminViewModel

/**
 * One row of the admin users list: name, email and Guardian ID, a mark for a
 * verified email, a per-user SOS switch and a delete button.
 */
internal class AdminUserItem(
    val items: List<User>,
    val vm: AdminViewModel,
    val pendingDelete: MutableState<User?>
) {
    /**
     * Called once per list position. The LazyItemScope parameter is unused, and index must lie
     * within this.items, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        items: LazyItemScope,
        index: Int
    ) {
        val u = this.items[index]
        // The first padding sits outside the background and border, leaving 5dp between rows. The
        // last padding sits inside them, spacing the content 14dp from the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .background(surface1, RoundedCornerShape(14.dp))
                .border(1.dp, lineSoft, RoundedCornerShape(14.dp))
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all width left over, so the icon, switch and delete
            // button keep their size at the right end.
            Column(modifier = Modifier.weight(1f)) {
                val name = u.name
                // Empty or whitespace-only names show as "Unnamed".
                Text(
                    name.ifBlank { "Unnamed" },
                    color = textHigh,
                    fontWeight = FontWeight.SemiBold
                )
                Text(u.email, color = textMid, style = MaterialTheme.typography.bodyMedium)
                Text(
                    u.guardianId,
                    color = sky,
                    style = MaterialTheme.typography.labelMedium
                ) // Guardian ID always shown
            }
            // Unverified users get no icon, so only the 6dp spacer separates the text from the
            // switch.
            if (u.emailVerified) Icon(
                Icons.Default.CheckCircle,
                null,
                modifier = Modifier.size(18.dp),
                tint = ok
            )
            Spacer(Modifier.width(6.dp))

            // SOS toggle per user
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("SOS", color = textDim, fontSize = 9.sp)
                // The switch shows u.sosEnabled, so it changes only when a User with a new value
                // reaches this list.
                Switch(
                    checked = u.sosEnabled,
                    onCheckedChange = SosToggleHandler(this@AdminUserItem.vm, u),
                    modifier = Modifier.scale(0.8f)
                )
            }

            // Delete passes the user to pendingDelete's handler and does not call the view model
            // here.
            IconButton(
                onClick = DeleteUserHandler(u, this@AdminUserItem.pendingDelete)
            ) { Icon(Icons.Default.Delete, null, tint = danger) }
        }
    }
}
