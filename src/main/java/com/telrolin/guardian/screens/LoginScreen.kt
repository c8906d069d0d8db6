/*
 * Shows the sign-in screen, with email/password and Google paths that both report to
 * AuthViewModel. The view model's state supplies the loading flag and the error text. Blank fields
 * are caught here before login is called. The Google path gets an ID token through Credential
 * Manager and passes it to loginWithGoogle, and failures from both paths go through setError.
 * AuthForm is the shared layout that wraps the fields with the badge, title, subtitle and error
 * line.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.telrolin.guardian.R
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import com.telrolin.guardian.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(authVm: AuthViewModel, onGoRegister: () -> Unit) {
    // collectAsState recomposes this screen whenever the view model emits new state, updating the
    // button's loading flag and the error line.
    val state by authVm.state.collectAsState()
    // rememberSaveable keeps the typed email and password across configuration changes such as
    // rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    AuthForm("Welcome back", "Sign in to your Guardian account", state.error) {
        GField(email, { email = it }, "Email", KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        GField(password, { password = it }, "Password", KeyboardType.Password, isPassword = true)
        Spacer(Modifier.height(22.dp))
        PrimaryButton("Log in", loading = state.loading) {
            // Only blank input is checked here; the email is passed untrimmed, so anything past
            // this check is left to the view model's login.
            if (email.isBlank() || password.isBlank()) authVm.setError("Enter your email and password")
            else authVm.login(email, password)
        }
        Spacer(Modifier.height(10.dp))
        GhostButton("Continue with Google", {
            // Google's account chooser returns an ID token, which signs in to Firebase.
            scope.launch {
                try {
                    // With the authorised-accounts filter off, the chooser lists every Google
                    // account on the device, not just ones already used with this app. The server
                    // client ID comes from the default_web_client_id string resource.
                    val google = GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false)
                        .setServerClientId(ctx.getString(R.string.default_web_client_id)).build()
                    // getCredential is a suspend call that shows the system account picker, which
                    // is why it runs inside scope.launch.
                    val res = CredentialManager.create(ctx)
                        .getCredential(ctx, GetCredentialRequest.Builder().addCredentialOption(google).build())
                    authVm.loginWithGoogle(GoogleIdTokenCredential.createFrom(res.credential.data).idToken)
                } catch (e: GetCredentialException) {
                    // Only GetCredentialException is caught; a user cancelling the picker also
                    // arrives here and is shown as an error. The fallback text is used when the
                    // exception has no message.
                    authVm.setError(e.message ?: "Google sign-in failed")
                }
            }
        }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Clears the current error and other messages before switching to the register screen.
        TextButton(onClick = { authVm.clearMessages(); onGoRegister() }) {
            Text("New to Guardian? Create an account", color = sky)
        }
    }
}

/** Badge, title, the form fields and the current error, shared by login and register. */
@Composable
internal fun AuthForm(title: String, subtitle: String, error: String?, fields: @Composable () -> Unit) {
    // The gradient is applied before verticalScroll, so it is drawn on the viewport and stays
    // fixed while the content scrolls. endY is 600 pixels; below that the background is plain
    // bgBlack. The padding comes after the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(surface1.copy(alpha = 0.5f), bgBlack), endY = 600f))
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        AppBadge()
        Spacer(Modifier.height(24.dp))
        Text(title, color = textHigh, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = textMid, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        fields()
        // The spacer and error text appear only when error is non-null, so no empty gap is left
        // below the fields when there is no error.
        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = sosRed, fontSize = 13.sp) }
    }
}
