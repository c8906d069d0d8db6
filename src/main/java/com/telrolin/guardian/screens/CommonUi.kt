/*
 * Provides the shared Material 3 controls that give the screens one look: full-width primary and
 * outlined buttons, a single-line outlined text field with shared colours, a full-width card and a
 * back icon. Every control here is stateless; it draws what the caller passes and forwards
 * callbacks unchanged.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.telrolin.guardian.ui.theme.blueDeep
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh

// Controls shared by the screens.

fun blueGradient() = Brush.linearGradient(listOf(blueElectric, blueDeep))

@Composable
fun PrimaryButton(text: String, loading: Boolean, onClick: () -> Unit) {
    // While loading is true, the button is disabled and shows a spinner in place of its label, so
    // taps made during a pending action have no effect.
    Button(onClick = onClick, enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = sky, contentColor = Color.White)
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and the 48 dp height is appended to it, so the caller
    // decides the width, e.g. with weight or fillMaxWidth.
    OutlinedButton(onClick = onClick, modifier = modifier.height(48.dp), shape = RoundedCornerShape(12.dp)) {
        Text(text, color = sky)
    }
}

/**
 * This must be composable because OutlinedTextFieldDefaults.colors is itself a composable
 * function.
 */
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textHigh, unfocusedTextColor = textHigh,
    focusedBorderColor = sky, unfocusedBorderColor = lineSoft, cursorColor = sky
)

@Composable
fun GField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) {
    // The field holds no text of its own: it shows value, and each edit only reaches
    // onValueChange, so a caller that rejects an edit leaves the text as it was. singleLine keeps
    // input to one line, and isPassword masks the characters.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true, shape = RoundedCornerShape(12.dp),
        colors = fieldColors(), modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun GCard(content: @Composable ColumnScope.() -> Unit) {
    // content runs in the card's ColumnScope, so its children stack vertically and can use column
    // modifiers such as weight.
    Card(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surface1), content = content
    )
}

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    // Each tap calls onBack; navigation is left entirely to the caller.
    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = textHigh) }
}
