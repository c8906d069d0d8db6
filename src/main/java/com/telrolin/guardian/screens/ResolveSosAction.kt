package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

/**
 * Zero-argument callback; each invocation calls resolveSos once, with no repeat guard.
 */
internal class ResolveSosAction(
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() { vm.resolveSos() }
}
