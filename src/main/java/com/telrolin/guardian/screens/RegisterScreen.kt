/*
 * Renders the sign-up form: the three fields' text lives in saveable state here, and the button
 * passes it to AuthViewModel.register, or reports an error through setError when a field is blank.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.viewmodel.AuthViewModel

@Composable
fun RegisterScreen(authVm: AuthViewModel, onBack: () -> Unit) {
    // The view model's loading flag drives the button and its error drives the form's message, so
    // both follow the register call.
    val state by authVm.state.collectAsState()
    // rememberSaveable keeps typed text across configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthForm("Create account", "Join the Guardian network", state.error) {
        GField(name, { name = it }, "Full name")
        Spacer(Modifier.height(12.dp))
        GField(email, { email = it }, "Email", KeyboardType.Email)
        Spacer(Modifier.height(12.dp))
        GField(password, { password = it }, "Password (6+ characters)", KeyboardType.Password, isPassword = true)
        Spacer(Modifier.height(22.dp))
        PrimaryButton("Create account", loading = state.loading) {
            // isBlank treats whitespace-only input as empty, so "  " gives the error instead of a
            // register call; the 6-character rule is only stated in the label, not checked here.
            if (name.isBlank() || email.isBlank() || password.isBlank()) authVm.setError("Fill in your name, email and password")
            else authVm.register(name, email, password)
        }
        Spacer(Modifier.height(8.dp))
        // Messages are cleared before onBack, so an error from this form is not left in authVm's
        // state.
        TextButton(onClick = { authVm.clearMessages(); onBack() }) {
            Text("Already registered? Log in", color = sky)
        }
    }
}
