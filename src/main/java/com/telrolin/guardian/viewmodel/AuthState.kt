/*
 * Immutable snapshot of authentication UI state; starts at AuthStage.LOADING with no user, error
 * or message.
 */
package com.telrolin.guardian.viewmodel

import com.telrolin.guardian.model.User

data class AuthState(
    val stage: AuthStage = AuthStage.LOADING,
    val user: User? = null,
    val emailVerified: Boolean = false,
    val error: String? = null,
    val loading: Boolean = false,
    val message: String? = null
)
