package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

internal class BlockResponderAction(
    private val vm: HomeViewModel,
) : (String) -> Unit {
    /**
     * Forwards uid as given to blockResponder; empty strings are not filtered here.
     */
    override fun invoke(uid: String) { vm.blockResponder(uid) }
}
