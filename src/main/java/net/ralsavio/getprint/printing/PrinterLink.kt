/*
 * Sends ESC/POS bytes to the printer chosen in Prefs and reports the outcome as a Result instead
 * of throwing. send and check both read Prefs.printerType on every call and pick Bluetooth, TCP to
 * the configured host, or the local port 9100. Both run under one lock, so only one connection is
 * open at a time. Any exception from a link, including the IllegalStateExceptions raised for
 * missing setup, passes through friendly to become the user-facing error text.
 */
package net.ralsavio.getprint.printing

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import net.ralsavio.getprint.utils.Prefs

/**
 * Delivers ESC/POS bytes to the printer over one of three links:
 *
 *  - "bluetooth": an RFCOMM socket (Serial Port Profile) to the printer's MAC address.
 *  - "network":   plain TCP to the configured printer host and port.
 *  - "builtin":   127.0.0.1 port 9100.
 *
 * Failures are turned into a human-readable reason.
 */
object PrinterLink {

    private const val TAG = "PrinterLink"
    const val BUILT_IN = "builtin"
    const val NETWORK = "network"
    const val BLUETOOTH = "bluetooth"

    // Serial Port Profile UUID.
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Shared by send and check, so a status check never opens a second connection while a print
     * job is using the printer.
     */
    private val lock = Any()

    data class Result(val success: Boolean, val error: String? = null)

    data class PairedPrinter(val name: String, val address: String)

    /**
     * Builds a one-line status summary; a blank Bluetooth name or network host shows a setup hint
     * instead of an empty value.
     */
    fun describe(): String {
        val link = when (Prefs.printerType) {
            BLUETOOTH -> "Bluetooth: ${Prefs.btPrinterName.ifBlank { "no printer chosen" }}"
            NETWORK -> "Network: ${if (Prefs.netPrinterHost.isBlank()) "no IP address yet" else "${Prefs.netPrinterHost}:${Prefs.netPrinterPort}"}"
            else -> "Built-in printer"
        }
        return "$link \u00b7 ${Prefs.paperWidthMm}mm paper"
    }

    fun send(data: ByteArray): Result = synchronized(lock) {
        try {
            when (Prefs.printerType) {
                BLUETOOTH -> sendBluetooth(data)
                NETWORK -> sendSocket(Prefs.netPrinterHost, Prefs.netPrinterPort, data)
                else -> sendSocket("127.0.0.1", 9100, data)
            }
            Log.d(TAG, "Print sent OK (${data.size} bytes) via ${Prefs.printerType}")
            Result(true)
        } catch (e: Exception) {
            Log.e(TAG, "Send failed: ${e.message}")
            Result(false, friendly(e))
        }
    }

    /**
     * Only opens and closes a connection without writing, so it tests reachability, not paper or
     * printer state. The network timeout is 4000 ms and the built-in one is 3000 ms.
     */
    fun check(): Result = synchronized(lock) {
        try {
            when (Prefs.printerType) {
                BLUETOOTH -> openBluetooth().close()
                NETWORK -> Socket().use { it.connect(InetSocketAddress(host(Prefs.netPrinterHost), Prefs.netPrinterPort), 4000) }
                else -> Socket().use { it.connect(InetSocketAddress("127.0.0.1", 9100), 3000) }
            }
            Result(true)
        } catch (e: Exception) {
            Result(false, friendly(e))
        }
    }

    /**
     * Trims the host. A blank host throws an IllegalStateException, and friendly shows its message
     * to the user word for word.
     */
    private fun host(h: String): String = h.trim().ifBlank {
        throw IllegalStateException("Enter the printer's IP address in GetPrint Settings")
    }

    private fun sendSocket(h: String, port: Int, data: ByteArray) {
        Socket().use { s ->
            s.connect(InetSocketAddress(host(h), port), 5000)
            // Read timeout of 5000 ms, matching the connect timeout.
            s.soTimeout = 5000
            val out = s.getOutputStream()
            out.write(data)
            out.flush()
            // Give the printer a beat to finish before the socket closes.
            Thread.sleep(500)
        }
    }

    fun hasBluetoothPermission(ctx: Context): Boolean {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so there is nothing
        // to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Bonded (already-paired) Bluetooth devices, sorted by name. */
    @SuppressLint("MissingPermission")
    fun pairedPrinters(): List<PairedPrinter> {
        // With no adapter the list is empty. A device with a null name is listed under its
        // address, and sorting ignores case.
        val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return adapter.bondedDevices.orEmpty()
            .map { PairedPrinter(it.name ?: it.address, it.address) }
            .sortedBy { it.name.lowercase() }
    }

    @SuppressLint("MissingPermission")
    private fun openBluetooth(): BluetoothSocket {
        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IllegalStateException("This device has no Bluetooth")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is off — turn it on in Android settings")
        val address = Prefs.btPrinterAddress
        if (address.isBlank()) throw IllegalStateException("Choose your Bluetooth printer in GetPrint Settings")
        val device = adapter.getRemoteDevice(address)
        try { adapter.cancelDiscovery() } catch (_: Exception) {}
        val secure = device.createRfcommSocketToServiceRecord(SPP_UUID)
        return try {
            secure.connect()
            secure
        } catch (e: Exception) {
            // If the secure RFCOMM connect fails, fall back to an insecure one.
            try { secure.close() } catch (_: Exception) {}
            // If the insecure connect also fails, its socket is closed and its exception reaches
            // the caller.
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also {
                try { it.connect() } catch (e2: Exception) { try { it.close() } catch (_: Exception) {}; throw e2 }
            }
        }
    }

    private fun sendBluetooth(data: ByteArray) {
        // Write errors propagate to send; the finally block closes the socket and discards any
        // close error.
        val socket = openBluetooth()
        try {
            val out = socket.outputStream
            // Feed in 512-byte chunks with a short pause between them.
            val chunk = 512
            var offset = 0
            while (offset < data.size) {
                // For example, 1200 bytes are written as 512, 512 and 176, each followed by a 20
                // ms pause.
                val n = minOf(chunk, data.size - offset)
                out.write(data, offset, n)
                out.flush()
                offset += n
                Thread.sleep(20)
            }
            // A moment for the printer to finish before closing the socket.
            Thread.sleep(minOf(4000L, (data.size / 15).toLong() + 600))
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Order matters. Permission and setup errors are recognised by exception type first. Any other
     * exception is worded by the printer type read at the time of the failure.
     */
    private fun friendly(e: Exception): String = when {
        e is SecurityException ->
            "Allow GetPrint to use Bluetooth (Settings → Apps → GetPrint → Permissions → Nearby devices)"
        e is IllegalStateException -> e.message ?: "Printer not set up"
        Prefs.printerType == BLUETOOTH ->
            "Can't reach the Bluetooth printer — check it is on, charged and close by"
        Prefs.printerType == NETWORK ->
            "Can't reach the printer at ${Prefs.netPrinterHost}:${Prefs.netPrinterPort}"
        else -> "Print error: ${e.message}"
    }
}
