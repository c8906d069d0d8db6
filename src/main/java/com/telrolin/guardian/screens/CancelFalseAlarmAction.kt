package com.telrolin.guardian.screens

import com.telrolin.guardian.viewmodel.HomeViewModel

/**
 * Holds only the view model; each tap calls cancelAsFalseAlarm once.
 */
internal class CancelFalseAlarmAction(
    private val vm: HomeViewModel,
) : () -> Unit {
    override fun invoke() { vm.cancelAsFalseAlarm() }
}
