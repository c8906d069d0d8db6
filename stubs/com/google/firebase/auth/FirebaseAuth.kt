// Stand-in for Firebase Authentication (not served by any registry here): in-memory accounts for
// local runs and tests. Every Task comes back already completed; failures carry the messages the
// real service uses, so AuthViewModel.friendly() maps them.
//
// What the real service does on its own side (the user opening the verification mail, Google
// issuing an ID token, the server setting custom claims, the SMS carrying the code) is exposed as
// plain calls for tests and start scripts only: markEmailVerified, issueGoogleIdToken,
// setCustomClaims, lastSmsCode, verificationEmailsSent and reset.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

class FirebaseAuth private constructor() {

    internal class Account(val uid: String, var email: String?, var password: String?, var displayName: String?) {
        var emailVerified = false
        var phoneNumber: String? = null
        var claims: Map<String, Any> = emptyMap()
        var verificationEmails = 0
    }

    private class PhoneSession(val phoneNumber: String, val code: String)

    private val accounts = LinkedHashMap<String, Account>()        // by uid
    private val googleTokens = HashMap<String, Pair<String, String?>>()  // ID token -> (email, name)
    private val phoneSessions = HashMap<String, PhoneSession>()    // by verification id
    private val smsCodes = HashMap<String, String>()               // phone number -> last code sent
    private val random = SecureRandom()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val address = checkEmail(email)
        if (password.isEmpty()) throw IllegalArgumentException("Given String is empty or null")
        if (password.length < 6) throw FirebaseException("The given password is too weak. Password should be at least 6 characters.")
        if (byEmail(address) != null) throw FirebaseException("The email address is already in use by another account.")
        val account = Account(newUid(), address, password, null)
        accounts[account.uid] = account
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val address = checkEmail(email)
        if (password.isEmpty()) throw IllegalArgumentException("Given String is empty or null")
        val account = byEmail(address) ?: throw noUserRecord()
        if (account.password != password) {
            throw FirebaseException("The password is invalid or the user does not have a password.")
        }
        signIn(account)
    }

    /** Signs in with a Google credential whose ID token came from issueGoogleIdToken(). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        val google = credential as? GoogleAuthCredential
            ?: throw FirebaseException("This stand-in signs in with Google credentials only.")
        val (email, name) = googleTokens[google.idToken]
            ?: throw FirebaseException("The supplied auth credential is malformed or has expired.")
        // Google vouches for the address, so an existing account with it is reused and verified.
        val account = byEmail(email) ?: Account(newUid(), email, null, name).also { accounts[it.uid] = it }
        account.emailVerified = true
        if (account.displayName == null) account.displayName = name
        signIn(account)
    }

    fun signOut() {
        currentUser = null
    }

    // ---- stand-in hooks for tests and start scripts (never called by the app) ----

    /** The user opened the verification mail. Returns false if no account has that email. */
    fun markEmailVerified(email: String): Boolean = synchronized(this) {
        val account = byEmail(email.trim().lowercase()) ?: return false
        account.emailVerified = true
        true
    }

    /** How many verification mails were sent to [email]. */
    fun verificationEmailsSent(email: String): Int = synchronized(this) {
        byEmail(email.trim().lowercase())?.verificationEmails ?: 0
    }

    /** Google issued an ID token for this Google account; pass it to the app's Google sign-in. */
    fun issueGoogleIdToken(email: String, displayName: String? = null): String = synchronized(this) {
        val token = "google-id-token-" + UUID.randomUUID()
        googleTokens[token] = email.trim().lowercase() to displayName
        token
    }

    /** The server set custom claims (e.g. mapOf("admin" to true)); seen by the next ID token refresh. */
    fun setCustomClaims(uid: String, claims: Map<String, Any>) {
        synchronized(this) {
            val account = accounts[uid] ?: throw IllegalArgumentException("No user record for uid $uid")
            account.claims = LinkedHashMap(claims)
        }
    }

    /** The 6-digit code in the last text message sent to [phoneNumber], or null if none was sent. */
    fun lastSmsCode(phoneNumber: String): String? = synchronized(this) { smsCodes[phoneNumber] }

    /** Forgets every account, token, code and the signed-in user. */
    fun reset() {
        synchronized(this) {
            accounts.clear()
            googleTokens.clear()
            phoneSessions.clear()
            smsCodes.clear()
            currentUser = null
        }
    }

    // ---- internals used by FirebaseUser and PhoneAuthProvider ----

    internal fun account(uid: String): Account = synchronized(this) { accounts[uid] ?: throw noUserRecord() }

    /** The phone number linked to [uid] on the service side, if any. */
    internal fun linkedPhoneNumber(uid: String): String? = synchronized(this) { accounts[uid]?.phoneNumber }

    internal fun <T> attempt(block: () -> T): Task<T> =
        try {
            Tasks.forResult(synchronized(this) { block() })
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    internal fun startPhoneVerification(phoneNumber: String): String = synchronized(this) {
        if (!Regex("""\+[1-9]\d{6,14}""").matches(phoneNumber)) {
            throw FirebaseException(
                "The format of the phone number provided is incorrect. Please enter the phone number in E.164 format. [ Invalid format. ]",
            )
        }
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        val verificationId = UUID.randomUUID().toString()
        phoneSessions[verificationId] = PhoneSession(phoneNumber, code)
        smsCodes[phoneNumber] = code
        verificationId
    }

    internal fun linkPhone(uid: String, credential: PhoneAuthCredential): String = synchronized(this) {
        val account = account(uid)
        val phone = checkCode(credential)
        if (account.phoneNumber != null) throw FirebaseException("The phone provider is already linked to this account.")
        if (accounts.values.any { it.uid != uid && it.phoneNumber == phone }) {
            throw FirebaseException("This credential is already associated with a different user account: the phone number is already in use.")
        }
        account.phoneNumber = phone
        phoneSessions.remove(credential.verificationId)
        phone
    }

    private fun checkCode(credential: PhoneAuthCredential): String {
        val session = phoneSessions[credential.verificationId]
            ?: throw FirebaseException("The verification ID used to create the phone auth credential is invalid.")
        if (session.code != credential.smsCode) {
            throw FirebaseException("The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms.")
        }
        return session.phoneNumber
    }

    private fun signIn(account: Account): AuthResult {
        val user = FirebaseUser(this, account.uid).also { it.refresh(account); it.newToken(account) }
        currentUser = user
        return AuthResult(user)
    }

    private fun checkEmail(email: String): String {
        val address = email.trim().lowercase()
        if (address.isEmpty()) throw IllegalArgumentException("Given String is empty or null")
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(address)) throw FirebaseException("The email address is badly formatted.")
        return address
    }

    private fun byEmail(address: String): Account? = accounts.values.firstOrNull { it.email == address }

    private fun noUserRecord() =
        FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.")

    private fun newUid(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(28) { chars[random.nextInt(chars.length)] })
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** The signed-in user as the device sees it: profile fields refresh on reload(), claims on getIdToken(true). */
class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    var email: String? = null
        private set
    var displayName: String? = null
        private set
    var isEmailVerified: Boolean = false
        private set
    private var token: GetTokenResult? = null

    internal fun refresh(account: FirebaseAuth.Account) {
        email = account.email
        displayName = account.displayName
        isEmailVerified = account.emailVerified
    }

    internal fun newToken(account: FirebaseAuth.Account) {
        token = GetTokenResult(LinkedHashMap(account.claims))
    }

    fun sendEmailVerification(): Task<Void?> = auth.attempt {
        auth.account(uid).verificationEmails++
        null
    }

    fun reload(): Task<Void?> = auth.attempt {
        refresh(auth.account(uid))
        null
    }

    /** The cached ID token, or a fresh one (with the current custom claims) when [forceRefresh]. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.attempt {
        val account = auth.account(uid)
        if (forceRefresh || token == null) newToken(account)
        token!!
    }

    /** Links a phone credential; fails on a wrong code or a number another account holds. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.attempt {
        val phone = credential as? PhoneAuthCredential
            ?: throw FirebaseException("This stand-in links phone credentials only.")
        auth.linkPhone(uid, phone)
        refresh(auth.account(uid))
        AuthResult(this)
    }
}

class GetTokenResult internal constructor(val claims: Map<String, Any>)

abstract class AuthCredential internal constructor()

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential()

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
