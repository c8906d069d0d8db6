package com.telrolin.guardian.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.safety.TimerState
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.viewmodel.SafetyViewModel

/**
 * Shows the preset and custom start controls while no timer runs, and the countdown with safe, SOS
 * and cancel actions while one does.
 */
@Composable
internal fun ColumnScope.ToolCardContent(timerDelegate: State<TimerState>, vm: SafetyViewModel) {
    // Reading through the delegate ties this composable to the timer state, so each change redraws
    // the branch and countdown.
    val timer by timerDelegate
    if (!timer.running) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each preset passes its minute count to startTimer unchanged.
            listOf(10, 20, 30).forEach { m ->
                OutlinedButton(onClick = { vm.startTimer(m) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, lineGlow),
                    content = { Text("+$m min", color = sky) })
            }
        }
        Spacer(Modifier.height(8.dp))
        // The text is remembered only inside the not-running branch, so starting a timer drops it
        // and the field comes back empty once the timer stops.
        var customMin by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = customMin,
                onValueChange = { customMin = it },
                modifier = Modifier.weight(1f),
                label = { Text("Custom (min)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textHigh, unfocusedTextColor = textHigh,
                    focusedBorderColor = lineGlow, unfocusedBorderColor = lineSoft,
                    cursorColor = sky)
            )
            Spacer(Modifier.width(8.dp))
            // Custom durations are accepted from 1 to 180 minutes
            val mins = customMin.toIntOrNull() ?: 0
            // Empty, non-numeric or out-of-range text becomes 0 or a value outside 1..180, which
            // keeps Start disabled. For example, "abc" or a number too big for an Int gives 0.
            Button(onClick = { vm.startTimer(mins) },
                enabled = mins in 1..180,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = sky, contentColor = Color.White),
                content = { Text("Start") })
        }
    } else {
        // For example, 125 seconds gives 2 and 5, shown as "02:05". %02d only sets a minimum
        // width, so 180 minutes shows as "180:00".
        val mm = timer.remainingSeconds / 60
        val ss = timer.remainingSeconds % 60
        Column(Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "%02d:%02d".format(mm, ss),
                color = if (timer.remainingSeconds < 60) sosRed else textHigh,
                fontSize = 44.sp, fontWeight = FontWeight.Bold
            )
            // The warning shows from 10 seconds down to 0 inclusive, while the red colour starts
            // below 60.
            if (timer.remainingSeconds <= 10) {
                Text("SOS fires when this reaches zero!",
                    color = sosRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { vm.timerSafe() },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ok, contentColor = Color.White),
                    content = { Text("I am SAFE", fontWeight = FontWeight.Bold, fontSize = 16.sp) })
                Button(onClick = { vm.triggerSos(fromTimer = true) },
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = sosRed, contentColor = Color.White),
                    content = { Text("SEND SOS NOW", fontWeight = FontWeight.Bold, fontSize = 13.sp) })
            }
            TextButton(onClick = { vm.cancelTimer() }, content = {
                Text("Cancel timer", fontSize = 12.sp)
            })
        }
    }
}
