/*
 * Runs a two-stage responder verification screen, phone OTP and then an ID check, as a small state
 * machine keyed by the `step` string, with `busy`, `error` and `info` kept in remembered state.
 * `sendOtp` starts Firebase phone auth; its callbacks either store a verification id and switch to
 * "otp", or hand back a credential directly. Either way the credential reaches `linkAndContinue`,
 * which links it to the signed-in user, syncs through `userRepo` and sets the step to "kyc". The
 * helpers change the screen's state only through the setter lambdas they are given. The KYC step
 * calls `startIdCheck` and moves to "pending"; `StepDots` turns the current step into three
 * progress indicators.
 */
package com.telrolin.guardian.screens

import android.app.Activity
import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.surface2
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Responder verification flow:
 *
 *   1. PHONE  — Firebase phone-auth OTP. The credential is linked to the signed-in
 *      user and the verified number is synced through the user repository.
 *   2. KYC    — starts a government-ID check for the entered legal name.
 */

@Composable
fun ResponderVerificationScreen(me: User?, onBack: () -> Unit, onVerified: () -> Unit) {
    // `sendOtp` needs this context to be an Activity; if the cast fails it reports an error and no
    // code is sent.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Falls back to the current Firebase user's uid, then to an empty string, before being passed
    // to `startIdCheck`.
    val uid = me?.uid ?: FirebaseAuth.getInstance().currentUser?.uid ?: ""

    // Initial step follows what the user has already completed.
    var step by remember {
        // Computed once, because `remember` has no key, so a later change to `me` does not move
        // the step. Example: `phoneVerified` true and status "pending" but a blank `kycProvider`
        // lands on "kyc", not "pending".
        mutableStateOf(
            when {
                me?.canRespond == true      -> "done"
                me?.phoneVerified == true
                        && me.responderStatus == "pending"
                        && me.kycProvider.isNotBlank() -> "pending"
                me?.phoneVerified == true   -> "kyc"
                else                        -> "phone"
            }
        )
    }
    // A blank stored number is prefilled with "+91", so the field starts with a country code.
    var phone by remember { mutableStateOf(me?.phoneNumber.orEmpty().ifBlank { "+91" }) }
    var code by remember { mutableStateOf("") }
    // Uses the saved legal name if present, otherwise the display name, otherwise empty.
    var legalName by remember { mutableStateOf(me?.legalName.orEmpty().ifBlank { me?.name.orEmpty() }) }
    // Set only by `sendOtp`'s `onCode` callback; the Verify button refuses to run while it is
    // null.
    var verificationId by remember { mutableStateOf<String?>(null) }
    // True while a network call is in flight; it is passed to every `PrimaryButton` on the input
    // steps.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(bgBlack)
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = textHigh) }
            Text("Become a verified responder", color = textHigh,
                fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp)
        ) {

        // Explains why responders have to be verified.
        Row(
            Modifier.fillMaxWidth().background(surface1, RoundedCornerShape(14.dp)).padding(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(Icons.Default.Shield, null, tint = sky, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                "When you respond, a person in danger shares their live location with you. " +
                "To protect them, every responder must be a verified, identifiable person. " +
                "This keeps the network trustworthy — and keeps you accountable and protected too.",
                color = textMid, fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(18.dp))
        StepDots(step)
        Spacer(Modifier.height(16.dp))

        // Step strings must match the `order` list in `StepDots`; an unrecognised string renders
        // no step body here.
        when (step) {
            // ---------------- 1. PHONE ----------------
            "phone" -> {
                Text("Step 1 · Verify your phone", color = textHigh, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { ch -> ch.isDigit() || ch == '+' } },
                    label = { Text("Phone number (with country code)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = fieldColors(), modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Send code", busy) {
                    // The length includes '+' and the country code. The prefilled "+91" alone is 3
                    // characters and is rejected.
                    if (phone.length < 10) { error = "Enter your full phone number."; return@PrimaryButton }
                    sendOtp(ctx, phone,
                        onStart = { busy = true; error = null; info = null },
                        onCode = { verificationId = it; busy = false
                            step = "otp"; info = "We texted a 6-digit code to $phone." },
                        onAutoVerified = { cred ->
                            code = cred.smsCode ?: code
                            linkAndContinue(cred, { busy = it }, { error = it }, scope, { phone = it }, { info = it }, { step = it })
                        },
                        onError = { busy = false; error = it }
                    )
                }
            }

            // ---------------- 1b. OTP ----------------
            "otp" -> {
                Text("Step 1 · Enter the code", color = textHigh, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6) },
                    label = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = fieldColors(), modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Verify", busy) {
                    val id = verificationId
                    if (id == null) { error = "Request a new code."; return@PrimaryButton }
                    if (code.length < 6) { error = "Enter the 6-digit code."; return@PrimaryButton }
                    // Busy is raised before building the credential, so the catch below must lower
                    // it again.
                    error = null; busy = true
                    try {
                        // `getCredential` can throw for a malformed id or code; the catch turns
                        // that into a request for a new code.
                        val cred = PhoneAuthProvider.getCredential(id, code)
                        linkAndContinue(cred, { busy = it }, { error = it }, scope,
                            { phone = it }, { info = it }, { step = it })
                    } catch (e: Exception) {
                        busy = false; error = "Verification failed — request a new code."
                    }
                }
                // Only returns to the phone step. The old `verificationId` stays until a new
                // `onCode` replaces it.
                TextButton(onClick = { step = "phone" }) { Text("Resend code", color = sky) }
            }

            // ---------------- 2. KYC (ID) ----------------
            "kyc" -> {
                Text("Step 2 · Verify your identity", color = textHigh, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Spacer(Modifier.height(6.dp))
                Text(
                    "A quick government-ID check confirms you're a real person. " +
                    "Your ID document is handled by the verification provider and is never stored in the app.",
                    color = textMid, fontSize = 13.sp
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = legalName, onValueChange = { legalName = it },
                    label = { Text("Full legal name (as on ID)") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    colors = fieldColors(), modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Start ID check", busy) {
                    if (legalName.isBlank()) { error = "Enter your name as on your ID."; return@PrimaryButton }
                    busy = true; error = null
                    // The step moves to "pending" once startIdCheck returns; the callback shows the
                    // provider's message.
                    scope.launch {
                        try {
                            // The callback may update `info` with the provider's text before the
                            // step changes.
                            ServiceLocator.idVerification.startIdCheck(uid, legalName) { info = it }
                            step = "pending"
                        } catch (e: Exception) {
                            error = "Couldn't submit. Try again."
                        }
                        busy = false
                    }
                }
            }

            // ---------------- DONE ----------------
            "done" -> {
                VerifyResult(
                    Icons.Default.CheckCircle, ok, "You're a verified responder",
                    "Thank you. You can now accept alerts and help people nearby — safely and accountably."
                )
                Spacer(Modifier.height(14.dp))
                // Only the "done" step leads on via `onVerified`; "pending" below just goes back.
                PrimaryButton("Start helping", false, onClick = onVerified)
            }
            "pending" -> {
                VerifyResult(
                    Icons.Default.Shield, gold, "Verification pending",
                    "Your phone is verified. Identity verification will complete once the ID provider is connected. You'll be able to respond as soon as it's approved."
                )
                Spacer(Modifier.height(14.dp))
                PrimaryButton("Done", false, onClick = onBack)
            }
            }

        // `error` and `info` can both be set at once; `info` is not cleared when an error appears,
        // so both messages may show.
        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = sosRed, fontSize = 13.sp) }
        info?.let { Spacer(Modifier.height(12.dp)); Text(it, color = textMid, fontSize = 13.sp) }
        }
    }
}

// ---------------- helpers ----------------

@Composable
private fun StepDots(step: String) {
    // Maps each step to its index. An unknown step gives -1, which is raised to 0, so it shows
    // like "phone".
    val order = listOf("phone", "otp", "kyc", "pending", "done")
    val idx = order.indexOf(step).coerceAtLeast(0)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The five steps fold into three dots: indexes 0–1 make Phone active, 2–3 make Identity
        // active with Phone past, and 4 makes Done active with both earlier dots past. Example:
        // "pending" is index 3, so Phone shows `ok`, Identity shows `sky` and Done is dim.
        listOf("Phone", "Identity", "Done").forEachIndexed { i, label ->
            val active = (i == 0 && idx <= 1) || (i == 1 && idx in 2..3) || (i == 2 && idx >= 4)
            val past = (i == 0 && idx >= 2) || (i == 1 && idx >= 4)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Past takes precedence over active when picking the dot colour.
                Box(Modifier.size(10.dp).background(if (past) ok else if (active) sky else surface2, RoundedCornerShape(5.dp)))
                Spacer(Modifier.width(5.dp))
                Text(label, color = if (active || past) textHigh else textDim, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A card with a tinted icon, a bold title and body text, used for the "done" and "pending"
 * outcomes.
 */
@Composable
private fun VerifyResult(icon: ImageVector, tint: Color, title: String, body: String) {
    Column(Modifier.fillMaxWidth().background(surface1, RoundedCornerShape(16.dp)).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(10.dp))
            Text(title, color = textHigh, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(body, color = textMid, fontSize = 13.sp)
    }
}

/**
 * Starts Firebase phone verification and reports through four callbacks. `onStart` runs only after
 * the Activity cast succeeds, so a failed cast reports an error without touching busy. The
 * screen's `onError` clears busy, and it is called both for Firebase failures and for exceptions
 * thrown while building or starting the request.
 */
private fun sendOtp(
    ctx: Context,
    phone: String,
    onStart: () -> Unit,
    onCode: (String) -> Unit,
    onAutoVerified: (PhoneAuthCredential) -> Unit,
    onError: (String) -> Unit
) {
    val activity = ctx as? Activity ?: run { onError("Cannot start verification here."); return }
    onStart()
    try {
        // Firebase waits up to 60 seconds for automatic SMS retrieval before giving up on
        // auto-verification.
        PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // Firebase calls this when it completes verification without the user typing the
                // code; the credential is passed straight to the caller.
                override fun onVerificationCompleted(cred: PhoneAuthCredential) = onAutoVerified(cred)
                // Chooses the message by case-insensitive substring on the exception text,
                // checking "invalid" before "quota". A null message gives the generic text.
                override fun onVerificationFailed(e: FirebaseException) =
                    onError(when {
                        e.message?.contains("invalid", true) == true -> "That number looks invalid. Use full format, e.g. +9198…"
                        e.message?.contains("quota", true) == true -> "Too many attempts. Try again later."
                        else -> "Couldn't send the code. Check the number and your connection."
                    })
                // The resend token is discarded, so "Resend code" always starts a fresh request
                // through `sendOtp`.
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) = onCode(id)
            })
            .build().let { PhoneAuthProvider.verifyPhoneNumber(it) }
    } catch (e: Exception) { onError("Couldn't start phone verification.") }
}

/**
 * Links a phone credential to the signed-in Firebase user, then syncs the verified number and
 * moves to "kyc". A link failure saying "already linked" is treated like success. "already in use"
 * and any other failure stop with an error. The success branch returns early, so the shared sync
 * at the end runs only for the "already linked" case and never twice.
 */
private fun linkAndContinue(
    cred: PhoneAuthCredential,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    scope: CoroutineScope,
    setPhone: (String) -> Unit,
    setInfo: (String) -> Unit,
    setStep: (String) -> Unit
) {
    val user = FirebaseAuth.getInstance().currentUser
    // No signed-in user means there is nothing to link to; busy is cleared so the button works
    // again.
    if (user == null) { setBusy(false); setError("Sign in again before verifying your phone."); return }
    setBusy(true)
    setError(null)
    user.linkWithCredential(cred)
        .addOnCompleteListener { t ->
            if (t.isSuccessful) {
                // Sync the verified phone number through the user repository.
                setBusy(true)
                setError(null)
                scope.launch {
                    try {
                        // The returned number replaces the field only when non-blank; otherwise
                        // the typed number stays.
                        val verified = ServiceLocator.userRepo.syncPhoneVerification()
                        if (verified.isNotBlank()) setPhone(verified)
                        // Info and step change only if the sync returned without throwing; a
                        // failure leaves the step unchanged.
                        setInfo("Phone verified successfully.")
                        setStep("kyc")
                    } catch (e: Exception) {
                        setError("Phone verification could not be confirmed by the server. Try again.")
                    } finally {
                        setBusy(false)
                    }
                }
                // Without this return, control would fall through and launch the sync a second
                // time.
                return@addOnCompleteListener
            } else {
                // A missing exception or message yields an empty string, which matches neither
                // case and ends in the generic error.
                val msg = t.exception?.message.orEmpty()
                when {
                    msg.contains("already in use", true) -> {
                        setBusy(false)
                        setError("That phone number is linked to another account. Sign in to that account or use a different number.")
                        return@addOnCompleteListener
                    }
                    // No return here, so control leaves the `when` and reaches the shared sync
                    // below.
                    msg.contains("already linked", true) -> {
                        setInfo("Checking the phone credential already linked to this account…")
                    }
                    else -> {
                        setBusy(false)
                        setError("Phone verification failed. Request a new code and try again.")
                        return@addOnCompleteListener
                    }
                }
            }
            // Already linked to this account: sync the verified number the same way.
            setBusy(true)
            setError(null)
            scope.launch {
                try {
                    val verified = ServiceLocator.userRepo.syncPhoneVerification()
                    if (verified.isNotBlank()) setPhone(verified)
                    setInfo("Phone verified successfully.")
                    setStep("kyc")
                } catch (e: Exception) {
                    setError("Phone verification could not be confirmed by the server. Try again.")
                } finally {
                    setBusy(false)
                }
            }
        }
}
