package com.eltator.waiter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

/**
 * Paired Bluetooth printers, written to over a classic serial (SPP) socket. Callers check the
 * BLUETOOTH_CONNECT permission first.
 */
@SuppressLint("MissingPermission")
class BluetoothPrinter(private val context: Context) {
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /** Bonded devices; none when the device has no Bluetooth. */
    fun paired(): List<BluetoothDevice> = adapter?.bondedDevices?.toList().orEmpty()

    /** Connects to the paired device with this address, sends the bytes and closes the socket. */
    suspend fun print(address: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val device = paired().firstOrNull { it.address == address }
            ?: throw IOException("Printer $address is not paired. Pair it again or choose another printer.")
        // Discovery slows down a new connection, so it is stopped first.
        adapter?.cancelDiscovery()
        device.createRfcommSocketToServiceRecord(SERIAL_PORT).use { socket ->
            socket.connect()
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        }
    }

    private companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
