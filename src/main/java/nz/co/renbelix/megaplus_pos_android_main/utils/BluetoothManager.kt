/*
 * Finds a Bluetooth device whose name contains targetName, connects to it and sends raw bytes over
 * an RFCOMM socket. The caller registers the receiver and then calls startDiscovery, which either
 * connects a bonded match at once or starts a scan. The receiver collects the devices it finds
 * and, when autoConnect is on, connects one whose name matches. connect does its work on its own
 * thread and reports through onConnected on the UI thread. isConnecting, bluetoothSocket and the
 * two callbacks are shared by all of these paths.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Bluetooth manager.
 * Scanner device and connect to bluetooth device
 */
@SuppressLint("MissingPermission")
class BluetoothManager(
    private val activity: Activity,
    private val targetName: String = "Printer_",
    private val autoConnect: Boolean = true
) {

    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set only after a successful connect: getConnectedDevice() is null before then.
     */
    private var connectedDevice: BluetoothDevice? = null
    /**
     * Only one socket is kept: connect closes the previous one before replacing it, and disconnect
     * sets it back to null after closing it.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    /**
     * Both callbacks are set by startDiscovery; before that call, found devices and connection
     * results are not reported to anyone.
     */
    private var onDeviceFound: ((BluetoothDevice) -> Unit)? = null
    private var onConnected: ((Boolean, String?) -> Unit)? = null
    /**
     * Holds the devices seen in the current scan, unique by address, and is cleared at each
     * startDiscovery.
     */
    private val deviceList = mutableListOf<BluetoothDevice>()
    // 确保同一时间只自动连接一次，连接失败或断开后可再次自动连接
    private val isConnecting = AtomicBoolean(false)

    // BroadcastReceiver: 用于处理手机本地蓝牙扫描
    // handle bluetooth search event, connect and show connecttion status
    private val receiver = object : BroadcastReceiver() {
        // Events arrive only between registerReceiver and unregisterReceiver.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        // A device reported twice in one scan is handled only the first time, so
                        // the callback and auto-connect fire once per address.
                        if (!deviceList.any { d -> d.address == it.address }) {
                            deviceList.add(it)
                            onDeviceFound?.invoke(it)
                            //connect printer
                            if (autoConnect && !isConnecting.get()) {
                                it.name?.let { name ->
                                    if (name.contains(targetName, ignoreCase = true)) {
                                        // Set before connect starts its thread, so later matches
                                        // are skipped; it stays true after a success and is
                                        // cleared only by disconnect.
                                        isConnecting.set(true)
                                        connect(it)
                                    }
                                }
                            }
                        }
                    }
                }

                // When the scan ends with nothing connecting, this picks the first listed device
                // whose name matches, in the order the devices were found.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Toast.makeText(activity, "蓝牙扫描完成", Toast.LENGTH_SHORT).show()
                    if (autoConnect && !isConnecting.get()) {
                        deviceList.find { it.name?.contains(targetName, ignoreCase = true) == true }
                            ?.let {
                                isConnecting.set(true)
                                connect(it)
                            }
                    }
                }
            }
        }
    }

    fun registerReceiver() {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // Call this before startDiscovery, or scan results are never delivered.
        activity.registerReceiver(receiver, filter)
    }

    fun unregisterReceiver() {
        // Unregistering a receiver that isn't registered throws, so swallowing the exception lets
        // this be called more than once.
        try {
            activity.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        bluetoothAdapter.cancelDiscovery()
    }

    fun getConnectedDevice(): BluetoothDevice? = connectedDevice

    fun getBondedDevices(): Set<BluetoothDevice> = bluetoothAdapter.bondedDevices

    /**
     * 扫描蓝牙设备
     */
    fun startDiscovery(
        onDeviceFound: (BluetoothDevice) -> Unit,
        onConnected: (Boolean, String?) -> Unit
    ) {
        this.onDeviceFound = onDeviceFound
        this.onConnected = onConnected
        // Clearing the list means a device from an earlier scan is reported and considered for
        // auto-connect again.
        deviceList.clear()
        // 尝试先自动连接已配对设备
        val bondedTarget =
            bluetoothAdapter.bondedDevices.find { it.name?.contains(targetName, true) == true }
        // A bonded match is preferred: the scan is skipped entirely, so onDeviceFound is never
        // called on this path.
        if (autoConnect && bondedTarget != null && !isConnecting.get()) {
            isConnecting.set(true)
            Timber.d("Auto-connect bonded device: $bondedTarget")
            connect(bondedTarget)
            return
        }

        // A scan already in progress is cancelled and then restarted, so a fresh scan begins with
        // the cleared list.
        if (bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
        }

        bluetoothAdapter.startDiscovery()
    }

    // 蓝牙连接
    // connect to printer
    fun connect(device: BluetoothDevice) {
        Timber.d("Auto-connect bluebooth device: $device")
        // The socket work blocks, so it runs on a new thread, and connectedDevice and the result
        // are posted to the UI thread; calling connect directly does not set isConnecting.
        Thread {
            try {
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                bluetoothSocket?.close()
                bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
                // Discovery is stopped before connecting, because an active scan slows the
                // connection.
                bluetoothAdapter.cancelDiscovery()
                bluetoothSocket?.connect()
                activity.runOnUiThread {
                    connectedDevice = device
                    onConnected?.invoke(true, null)
                }
            } catch (e: Exception) {
                Timber.d("Bluetooth connection failed: ${e.message}")
                e.printStackTrace()
                // On failure, disconnect closes the socket and clears isConnecting, which lets a
                // later scan auto-connect again.
                disconnect()
                activity.runOnUiThread {
                    onConnected?.invoke(false, e.message)
                }
            }
        }.start()
    }

    /**
     * 发送测试数据
     */
    // send test data to printer
    fun sendData(data: ByteArray): Boolean {
        Timber.d("Sending test print data...")
        // Runs on the caller's thread; no socket, or any exception, is reported as false.
        try {
            val socket = bluetoothSocket ?: return false
            socket.outputStream.write(data)
            socket.outputStream.flush()
            return true
        } catch (e: Exception) {
            Timber.d("Bluetooth send data failed")
            return false
        }
    }

    /**
     * 断开蓝牙
     */
    // close on bluetooth connection
    fun disconnect() {
        // With no socket, this only logs. Auto-connect may run again afterwards.
        isConnecting.set(false)
        try {
            Timber.d("Disconnecting bluetooth...")
            bluetoothSocket?.close()
            Timber.d("Bluetooth disconnected")
            // This runs only if close did not throw; otherwise the old socket reference is kept.
            bluetoothSocket = null
        } catch (e: Exception) {
            Timber.d("Bluetooth disconnect failed")
        }
    }
}
