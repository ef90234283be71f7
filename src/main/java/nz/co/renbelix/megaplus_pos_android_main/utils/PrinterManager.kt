/*
 * Manages a single Bluetooth printer connection through the gprinter PortManager held in
 * `portManager`. `connect` must run first. It opens the port on a background coroutine and reports
 * the outcome on the main thread. The send, status, power and command methods all act on whatever
 * port is current. They return false or null when there is no port or the call throws. `close`
 * releases the port.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.content.Context
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.BluetoothPort
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import java.io.IOException
import java.util.Vector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PrinterManager {
    private var context: Context? = null
    var portManager: PortManager? = null
    var pageSizeHeight = 60 //设计的打印纸张大小

    fun init(context: Context) {
        this.context = context
    }
    /**
     * Returns at once, without waiting for the connection. `onResult` later receives (true, null)
     * on success or (false, exception message) on failure, always on the main thread.
     */
    fun connect(devices: PrinterDevices,context: Context? = null,onResult: ((Boolean, String?) -> Unit)? = null ) {

        CoroutineScope(Dispatchers.IO).launch {
            try {
                Timber.d("Connecting to printer: $devices")
                // Any existing port is closed and dropped first, so at most one port is held. The
                // two-second pause then gives it time to close before a new one opens.
                if (portManager != null) {
                    portManager?.closePort()
                    portManager = null
                    delay(2000)  // wait for port to close
                }
                // Perform connection in background thread (IO dispatcher)
                portManager = BluetoothPort(devices)
                Timber.d("PortManager created: $portManager")
                 portManager!!.openPort() // This may take time
                // Notify success on Main thread
                withContext(Dispatchers.Main) {
                    onResult?.invoke(true, null)
                }
            } catch (e: Exception) {
                Timber.d("Failed to connect to printer: ${e.message}")
                // Notify failure on Main thread
                withContext(Dispatchers.Main) {
                    onResult?.invoke(false, e.message)
                }
            }
        }
    }

    /**
     * Reads as false when no port exists, for example before `connect` or after `close`.
     */
    val connectState: Boolean
        get() = portManager?.connectStatus ?: false



    @Throws(IOException::class)
    fun sendDataToPrinter(data: ByteArray): Boolean {
        // Gives false when there is no port or when the write throws. The exception is swallowed
        // here and not passed to the caller.
        return try {
            portManager?.writeDataImmediately(data) ?: false
        } catch (e: Exception) {
            false
        }
    }

    @Throws(IOException::class)
    fun sendDataToPrinter(data: Vector<Byte>): Boolean {
        return try {
            portManager?.writeDataImmediately(data)  ?: false
        } catch (e: Exception) {
            false
        }
    }

    @Throws(IOException::class)
    fun getPrinterState(printerCommand: Command, delayMillis: Long = 200): Int? {
        return try {
            // Gives null both when there is no port and when the query throws, so a caller cannot
            // tell these two cases apart.
            portManager?.getPrinterStatus(printerCommand)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    fun getPower(): Int? {
        return try {
            // Reads the port's `power`, with the same null rules as `getPrinterState`.
            portManager?.power
        } catch (e: Exception) {
            null
        }
    }

    fun getPrinterCommand(): Command? {
        return portManager?.command
    }

    /**
     * The command set is stored on the port. Without a port this does nothing, and the setting is
     * lost when `connect` or `close` replaces the port.
     */
    fun setPrinterCommand(printerCommand: Command) {
        portManager?.command = printerCommand
    }

    fun close() {
        // If `closePort` throws, the exception is swallowed and `portManager` stays set.
        try {
            portManager?.closePort()
            portManager = null
        } catch (e: Exception) {
        }
    }
}
