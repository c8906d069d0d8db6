/*
 * Shows the screen a user sees while waiting to verify their email address. It collects the auth
 * view model's state flow, displays the user's address, and sends button taps back to the view
 * model. Errors and messages from that state appear in a snackbar and are then cleared through the
 * view model. A repeating animation pulses the mail icon, and signing out is handed to the caller
 * through onLogout.
 */
package com.telrolin.guardian.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textLow
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AuthViewModel

@Composable
fun VerifyScreen(vm: AuthViewModel, onLogout: () -> Unit) {
    // Each new state emitted by the flow recomposes the screen, so the loading flag, the address
    // and the snackbar text all track the view model.
    val state by vm.state.collectAsState()
    // remember keeps the same snackbar host across recompositions, so the host and the effect
    // below share one queue.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on both fields, so the effect restarts when either changes. A restart cancels the
    // suspended showSnackbar call, and the clearMessages call from that run is then skipped.
    LaunchedEffect(state.error, state.message) {
        // showSnackbar suspends until the snackbar is dismissed, so clearMessages runs only after
        // the text has been shown. The error is handled before the message.
        state.error?.let { snackbar.showSnackbar(it); vm.clearMessages() }
        state.message?.let { snackbar.showSnackbar(it); vm.clearMessages() }
    }

    // gentle pulse on the mail icon
    val t = rememberInfiniteTransition(label = "v")
    // The scale goes from 1 to 1.08 over 1400 ms and then back again. The 110 dp halo is therefore
    // drawn at up to about 118.8 dp. scale only changes drawing, so the layout does not move.
    val pulse by t.animateFloat(
        1f, 1.08f,
        infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "s"
    )

    // pad is applied first so content stays clear of the scaffold's insets. The gradient ends 600
    // px down, measured in pixels rather than dp.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, containerColor = bgBlack) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(surface1.copy(alpha = 0.5f), bgBlack), endY = 600f)
                )
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            Box(
                Modifier.size(110.dp).scale(pulse).background(
                    Brush.radialGradient(listOf(blueElectric.copy(alpha = 0.3f), Color.Transparent)),
                    CircleShape
                ),
                contentAlignment = Alignment.Center
            ) {
                // The inner 80 dp disc sits inside the pulsing box, so it scales together with the
                // halo.
                Box(
                    Modifier.size(80.dp).background(blueGradient(), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.MarkEmailRead, null,
                        Modifier.size(40.dp), tint = Color.White
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            Text("Verify your email", color = textHigh, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("We sent a verification link to", color = textMid, style = MaterialTheme.typography.bodyMedium)
            // orEmpty turns a null user or a null email into an empty line, so nothing crashes
            // before the user has loaded.
            Text(
                state.user?.email.orEmpty(),
                color = sky,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Tap the link in that email, then come back and press the button below.",
                color = textMid,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(34.dp))

            // The loading flag from state is passed to the button while the check is in progress.
            PrimaryButton("I've verified my email", loading = state.loading) { vm.checkEmailVerified() }
            Spacer(Modifier.height(12.dp))
            GhostButton("Resend email", { vm.resendEmail() }, Modifier.fillMaxWidth())

            // The weighted spacer takes up the remaining height, which pins the sign-out button to
            // the bottom of the column.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onLogout) {
                Text("Sign out", color = textLow)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
