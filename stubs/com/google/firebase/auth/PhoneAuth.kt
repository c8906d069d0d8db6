// Stand-in for Firebase phone-number verification (not served by any registry here): "sends" a
// 6-digit code that tests read with FirebaseAuth.getInstance().lastSmsCode(phoneNumber), and calls
// the callbacks synchronously on the calling thread.
package com.google.firebase.auth

import android.app.Activity
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String): Builder = apply { this.phoneNumber = phoneNumber }

        // The code never expires and there is no screen to attach to, so these are only accepted.
        fun setTimeout(timeout: Long, unit: TimeUnit): Builder = this

        fun setActivity(activity: Activity): Builder = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder =
            apply { this.callbacks = callbacks }

        fun build(): PhoneAuthOptions = PhoneAuthOptions(
            auth,
            requireNotNull(phoneNumber) { "You must specify a phone number." },
            requireNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions." },
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

object PhoneAuthProvider {

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Texts a new code to the number and reports the verification id through onCodeSent. */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val verificationId = try {
            options.auth.startPhoneVerification(options.phoneNumber)
        } catch (e: FirebaseException) {
            options.callbacks.onVerificationFailed(e)
            return
        }
        options.callbacks.onCodeSent(verificationId, ForceResendingToken())
    }

    /** The code is checked when the credential is used (sign-in or link), as with the real service. */
    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential {
        require(verificationId.isNotEmpty() && smsCode.isNotEmpty()) { "Cannot create PhoneAuthCredential without verificationId and smsCode." }
        return PhoneAuthCredential(verificationId, smsCode)
    }
}
