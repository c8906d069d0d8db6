package com.telrolin.guardian.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.telrolin.guardian.safety.RingWatchService
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * BLE client of the SOS ring: scans for the ring's button service, connects (the system
 * reconnects by itself while the GATT stays open), subscribes to button notifications and
 * calls [onSos] on each press. Connection changes go to [RingWatchService].
 */
@SuppressLint("MissingPermission")
class RingBleManager(context: Context) {
    private val ctx = context.applicationContext
    private val _state = MutableStateFlow(RingState.DISCONNECTED)
    val state: StateFlow<RingState> = _state

    /** Called on a button press of the ring. */
    var onSos: (() -> Unit)? = null

    private var gatt: BluetoothGatt? = null
    private var everConnected = false

    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun scanner() = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    fun start() {
        if (_state.value != RingState.DISCONNECTED) return
        val scanner = scanner() ?: return
        _state.value = RingState.SCANNING
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback,
            )
        } catch (_: Exception) { _state.value = RingState.DISCONNECTED }
    }

    /** Disconnect on purpose: the ring watch is told first so no alarm follows. */
    fun stop() {
        try { scanner()?.stopScan(scanCallback) } catch (_: Exception) {}
        val g = gatt ?: run { _state.value = RingState.DISCONNECTED; return }
        gatt = null
        val wasConnected = everConnected
        everConnected = false
        if (wasConnected) RingWatchService.disconnectManually(ctx)
        try { g.disconnect(); g.close() } catch (_: Exception) {}
        // close() drops the GATT callback, so the disconnect is reported here.
        if (wasConnected) RingWatchService.onRingDisconnected(ctx)
        _state.value = RingState.DISCONNECTED
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (_state.value != RingState.SCANNING) return
            try { scanner()?.stopScan(this) } catch (_: Exception) {}
            _state.value = RingState.CONNECTING
            gatt = try { result.device.connectGatt(ctx, true, gattCallback) } catch (_: Exception) { null }
            if (gatt == null) _state.value = RingState.DISCONNECTED
        }

        override fun onScanFailed(errorCode: Int) { _state.value = RingState.DISCONNECTED }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _state.value = RingState.CONNECTED
                if (everConnected) RingWatchService.onRingReconnected(ctx) else RingWatchService.onRingConnected(ctx)
                everConnected = true
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT stays open, so the system reconnects when the ring is back in range.
                _state.value = RingState.CONNECTING
                RingWatchService.onRingDisconnected(ctx)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val button = g.getService(SERVICE)?.getCharacteristic(BUTTON) ?: return
            g.setCharacteristicNotification(button, true)
            val cccd = button.getDescriptor(CCCD) ?: return
            try {
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else @Suppress("DEPRECATION") {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            } catch (_: Exception) {}
        }

        @Deprecated("Called through the API 33 overload as well")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == BUTTON) onSos?.invoke()
        }
    }

    companion object {
        /** The ring's button service (FFE0) and its notifying press characteristic (FFE1). */
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val BUTTON: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
