package com.telrolin.guardian.screens

import android.content.Context
import com.telrolin.guardian.alerts.AlertNotifier

/**
 * Each invoke calls stopAlarm, even when no alarm was started beforehand.
 */
private class AlarmStopper(private val context: Context) : () -> Unit {
    override fun invoke() {
        AlertNotifier.stopAlarm(context)
    }
}
