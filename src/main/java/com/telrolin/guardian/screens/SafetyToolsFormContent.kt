package com.telrolin.guardian.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

// Scrollable body of the safety report form: situation choice plus the
// "when", "where" and details fields.
@Composable
internal fun SafetyToolsFormContent(
    situations: List<String>,
    situation: MutableState<String>,
    whenText: MutableState<String>,
    whereText: MutableState<String>,
    details: MutableState<String>,
    isOthers: Boolean,
) {
    // Scrolls so the later fields stay reachable when the situation list is long or the keyboard
    // takes up height. The remembered scroll state keeps the position across recompositions.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Confidential — goes to our safety team (support@safety.example).",
            color = textMid, fontSize = 12.5.sp
        )
        Spacer(Modifier.height(10.dp))
        Text("What is the situation?", color = textHigh, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Matching uses string equality, so duplicate entries in situations would both show as
        // selected. If situation.value matches no entry, for example at the start, no button is
        // selected.
        situations.forEach { opt ->
            Row(
                Modifier.fillMaxWidth().clickable { situation.value = opt }.padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row's click and the button's click write the same value, so tapping either
                // the label or the circle selects the option.
                RadioButton(
                    selected = situation.value == opt,
                    onClick = { situation.value = opt }
                )
                Text(opt, color = if (situation.value == opt) textHigh else textMid, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // All text lives in caller-owned MutableState, so this composable keeps none of its own.
        // singleLine stops Enter from adding a newline.
        OutlinedTextField(
            value = whenText.value, onValueChange = { whenText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("When") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = whereText.value, onValueChange = { whereText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Where") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
        Spacer(Modifier.height(8.dp))
        // The label reads "Details (required)" only while isOthers is true and the text is blank.
        // Whitespace-only counts as blank. The field only hints at this and blocks nothing here.
        OutlinedTextField(
            value = details.value, onValueChange = { details.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(if (isOthers && details.value.isBlank()) "Details (required)" else "Details")
            },
            singleLine = false,
            minLines = 2,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textHigh,
                unfocusedTextColor = textHigh,
                cursorColor = sky,
                focusedBorderColor = lineGlow,
                unfocusedBorderColor = lineSoft
            )
        )
    }
}
