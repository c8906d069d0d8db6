// Stand-in for Firebase Cloud Functions callables (not served by any registry here): each call runs
// the app's server logic locally (Callables.kt) against the in-memory Firestore stand-in, as the
// signed-in FirebaseAuth user, and returns an already completed Task.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.firestore.Values

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {

    fun call(): Task<HttpsCallableResult> = call(null)

    /** Data and result travel as plain maps, lists, strings, numbers and booleans, as over JSON. */
    fun call(data: Any?): Task<HttpsCallableResult> =
        try {
            val payload = Values.plain(data) as? Map<*, *> ?: emptyMap<String, Any?>()
            Tasks.forResult(HttpsCallableResult(Values.plain(Callables.call(name, payload))))
        } catch (e: FirebaseFunctionsException) {
            Tasks.forException(e)
        } catch (e: Exception) {
            Tasks.forException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, e))
        }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(
    message: String,
    val code: Code,
    cause: Throwable? = null,
) : FirebaseException(message) {
    init {
        if (cause != null) initCause(cause)
    }

    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION, UNAUTHENTICATED, INTERNAL }
}
