package com.telrolin.guardian.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's dark palette; Colors.kt gives the lower-case names that some screens import.
val BgBlack = Color(0xFF0B1220)
val Surface1 = Color(0xFF141C2E)
val Surface2 = Color(0xFF1D2840)
val BlueElectric = Color(0xFF35A2FF)
val blueDeep = Color(0xFF1C5FD6)
val brandCyan = Color(0xFF3FD8E6)
val Sky = Color(0xFF1E88E5)
val Gold = Color(0xFFFFC93C)
val Ok = Color(0xFF35E08A)
val SosRed = Color(0xFFFF4D67)
val amber = Color(0xFFFFA629)
val TextHigh = Color(0xFFF2F5FA)
val TextMid = Color(0xFFB8C2D6)
val TextLow = Color(0xFF8591A8)
val TextDim = Color(0xFF5E6A82)
val LineGlow = Color(0xFF2C5C9E)
val LineSoft = Color(0xFF26314A)

@Composable
fun GuardianTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BlueElectric,
            onPrimary = BgBlack,
            secondary = Sky,
            tertiary = Gold,
            error = SosRed,
            background = BgBlack,
            onBackground = TextHigh,
            surface = BgBlack,
            onSurface = TextHigh,
            surfaceVariant = Surface1,
            onSurfaceVariant = TextMid,
            outline = LineSoft,
        ),
        content = content,
    )
}
