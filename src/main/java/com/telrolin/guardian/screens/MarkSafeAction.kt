package com.telrolin.guardian.screens

import com.telrolin.guardian.safety.HotspotMonitor

private class MarkSafeAction(
    private val monitor: HotspotMonitor
) : () -> Unit {
    /**
     * Forwards straight to the monitor and keeps no state in this screen.
     */
    override fun invoke() = monitor.markSafe()
}
