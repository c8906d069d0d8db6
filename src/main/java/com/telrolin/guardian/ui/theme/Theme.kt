/*
 * Holds the app's fixed colour constants and a theme wrapper that installs a Material 3 dark
 * colour scheme, built from some of them, around the given content.
 */
package com.telrolin.guardian.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's dark palette.
val bgBlack = Color(0xFF0B1220)
val surface1 = Color(0xFF141C2E)
val surface2 = Color(0xFF1D2840)
val blueElectric = Color(0xFF35A2FF)
val blueDeep = Color(0xFF1C5FD6)
val brandCyan = Color(0xFF3FD8E6)
val sky = Color(0xFF1E88E5)
val gold = Color(0xFFFFC93C)
val ok = Color(0xFF35E08A)
val sosRed = Color(0xFFFF4D67)
val amber = Color(0xFFFFA629)
val textHigh = Color(0xFFF2F5FA)
val textMid = Color(0xFFB8C2D6)
val textLow = Color(0xFF8591A8)
val textDim = Color(0xFF5E6A82)
val lineGlow = Color(0xFF2C5C9E)
val lineSoft = Color(0xFF26314A)

@Composable
fun GuardianTheme(content: @Composable () -> Unit) {
    // Background and surface share bgBlack, so plain surfaces blend into the screen; only the
    // listed roles are mapped, so colours such as ok, amber or brandCyan are reached by importing
    // them, not through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = blueElectric,
            onPrimary = bgBlack,
            secondary = sky,
            tertiary = gold,
            error = sosRed,
            background = bgBlack,
            onBackground = textHigh,
            surface = bgBlack,
            onSurface = textHigh,
            surfaceVariant = surface1,
            onSurfaceVariant = textMid,
            outline = lineSoft,
        ),
        content = content,
    )
}
