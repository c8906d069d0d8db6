package com.telrolin.guardian.screens

import android.content.Context
import com.telrolin.guardian.alerts.AlertNotifier

/**
 * Keeps the given Context for as long as this callback stays referenced.
 */
private class SoundAlarmStarter(private val context: Context) : () -> Unit {
    override fun invoke() {
        AlertNotifier.soundAlarm(context)
    }
}
