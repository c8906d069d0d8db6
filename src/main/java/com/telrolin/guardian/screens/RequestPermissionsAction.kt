package com.telrolin.guardian.screens

private class RequestPermissionsAction(
    private val onRequestPerms: () -> Unit
) : () -> Unit {
    /**
     * Every call forwards to the callback, so repeated taps request permissions again.
     */
    override fun invoke() = onRequestPerms()
}
