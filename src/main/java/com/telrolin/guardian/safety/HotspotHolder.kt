package com.telrolin.guardian.safety

/** Hands the activity's [HotspotMonitor] (and with it the danger-zone prompt) to the home screen. */
object HotspotHolder {
    @Volatile var monitor: HotspotMonitor? = null
        private set

    fun setMonitor(m: HotspotMonitor) { monitor = m }
}
