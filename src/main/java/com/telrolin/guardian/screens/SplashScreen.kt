/*
 * Draws the full-screen launch view: a centred column on the dark background holding the shield
 * badge, the app name and a spinner, plus the badge itself as a reusable composable. SplashScreen
 * takes no state, so it shows the same frame until its caller swaps it out.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.textHigh

/** Shown while the saved session is resolved. */
@Composable
fun SplashScreen() {
    Column(
        Modifier.fillMaxSize().background(bgBlack),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppBadge()
        Spacer(Modifier.height(20.dp))
        Text("Guardian", color = textHigh, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // No progress value is passed, so the indicator spins without end rather than filling; it
        // stays until the splash leaves composition.
        CircularProgressIndicator(Modifier.size(28.dp), color = sky, strokeWidth = 3.dp)
    }
}

/** The round shield badge at the top of the start and sign-in screens. */
@Composable
internal fun AppBadge() {
    // An 80 dp circle filled with the gradient, with the 40 dp icon centred at half its diameter;
    // the null content description keeps the icon out of accessibility announcements.
    Box(Modifier.size(80.dp).background(blueGradient(), CircleShape), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Shield, null, Modifier.size(40.dp), tint = Color.White)
    }
}
