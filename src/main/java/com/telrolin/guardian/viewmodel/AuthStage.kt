/*
 * Declares four stage values as a plain enum, with no behaviour.
 */
package com.telrolin.guardian.viewmodel

enum class AuthStage { LOADING, LOGGED_OUT, NEEDS_VERIFY, READY }
