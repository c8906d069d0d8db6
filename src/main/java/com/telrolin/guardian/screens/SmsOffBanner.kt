package com.telrolin.guardian.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/**
 * Row telling the user that family contacts won't be texted, with a button
 * that asks for the SMS permission.
 */
@Composable
internal fun SmsOffBanner(
    smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Row with no fillMaxWidth, so it spans only as wide as its parent lets the weighted Column
    // grow.
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text beside it already says what the icon means,
        // so screen readers skip it.
        Icon(Icons.Default.Sms, contentDescription = null, tint = gold)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text all width left over, keeping the Allow button at the end; long
        // text wraps instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text(
                "Family SMS is off",
                color = textHigh,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Allow SMS so contacts get your SOS.",
                color = textMid,
                fontSize = 12.sp,
            )
        }
        // The permission result goes to the launcher's own registered callback, not back to this
        // row.
        TextButton(onClick = LaunchSmsPermissionsAction(smsLauncher)) { Text("Allow") }
    }
}
