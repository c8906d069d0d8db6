package com.telrolin.guardian.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class ResetGestureTimeLambda(
    private val lastGestureAt: MutableState<Long>,
) : (Offset) -> Unit {
  /**
   * The tap position is ignored; every tap resets the stored time to 0.
   */
  override fun invoke(it: Offset) {
    lastGestureAt.value = 0L
  }
}
