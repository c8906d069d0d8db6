package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

/**
 * Zero-argument callback; each invocation calls stillNeedHelp once, with no guard against repeats.
 */
internal class StillNeedHelpAction(
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() { vm.stillNeedHelp() }
}
