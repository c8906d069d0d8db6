/*
 * Shows a paged introduction made of three fixed slides, one at a time, with a dot indicator and
 * buttons to move forward or leave. The current slide index lives in remembered Compose state.
 * Each Next tap raises the index, and the recomposition that follows reads the new slide's fields.
 * The caller's onDone callback is the only exit: the final slide's button fires it, and so does
 * Skip on any earlier slide.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.surface2
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textLow
import com.telrolin.guardian.ui.theme.textMid

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The list is rebuilt on each recomposition; with three entries, valid page values run from 0
    // to 2.
    val slides = listOf(
        Slide(
            "\ud83d\udc8d", "One tap. Real help.",
            "Triple-tap your Guardian ring \u2014 or hold the SOS button \u2014 and help starts moving toward you instantly. No unlocking, no dialing."
        ),
        Slide(
            "\ud83d\udccd", "Nearby, not far away.",
            "Verified responders within 1 km get alerted with your live location. Your emergency contacts get an SMS with a live tracking link."
        ),
        Slide(
            "\ud83d\udee1\ufe0f", "Built for real situations.",
            "Safety timer for risky walks. Fake calls to exit bad situations. Quiet SOS when you can't make a sound. You're in control."
        )
    )
    // remember keeps the index across recompositions; without it, every redraw triggered by page++
    // would reset to slide 0.
    var page by remember { mutableStateOf(0) }
    // With three slides this is true only when page is 2. It switches the button label and hides
    // Skip.
    val last = page == slides.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBlack)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The weights 0.7 and 1 split the leftover height, about 41% above the slide text and 59%
        // below it, so the content sits above the centre.
        Spacer(Modifier.weight(0.7f))
        Text(slides[page].emoji, fontSize = 72.sp)
        Spacer(Modifier.height(28.dp))
        Text(
            slides[page].title,
            color = textHigh, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(14.dp))
        Text(
            slides[page].body,
            color = textMid, fontSize = 16.sp, textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        Spacer(Modifier.weight(1f))

        // Dots
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The active dot is widened to 22 dp and drawn in the accent colour, which makes a
            // pill from CircleShape; the other dots stay 8 dp circles.
            slides.indices.forEach { i ->
                Box(
                    Modifier
                        .size(width = if (i == page) 22.dp else 8.dp, height = 8.dp)
                        .background(if (i == page) blueElectric else surface2, CircleShape)
                )
            }
        }

        Spacer(Modifier.height(24.dp))
        // page is only incremented when not on the last slide, so it never passes lastIndex. For
        // example, a tap on page 1 moves to page 2, where the next tap calls onDone instead.
        Button(
            onClick = { if (last) onDone() else page++ },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = blueElectric, contentColor = Color.White)
        ) {
            Text(if (last) "Get started" else "Next", fontWeight = FontWeight.Bold)
        }
        // Skip calls onDone directly, so skipping early ends the same way as finishing the slides.
        if (!last) {
            TextButton(onClick = onDone) { Text("Skip", color = textLow) }
        }
        Spacer(Modifier.height(8.dp))
    }
}
