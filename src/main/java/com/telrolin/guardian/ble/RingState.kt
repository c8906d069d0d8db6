package com.telrolin.guardian.ble

/** Connection state of the SOS ring. */
enum class RingState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED }
