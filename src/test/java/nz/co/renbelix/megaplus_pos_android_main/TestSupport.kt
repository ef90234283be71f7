package nz.co.renbelix.megaplus_pos_android_main

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import nz.co.renbelix.megaplus_pos_android_main.UI.MainActivity
import nz.co.renbelix.megaplus_pos_android_main.UI.WebAppInterface
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

val GB18030: Charset = Charset.forName("GB18030")

fun saveSettings(vararg settings: Pair<String, Any>) {
    val editor = RuntimeEnvironment.getApplication()
        .getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
    settings.forEach { (key, value) ->
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
    }
    editor.commit()
}

fun startPos(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.webView(): WebView = findViewById(R.id.webview)

/** The bridge as the page sees it: the object MainActivity registered as AndroidBridge. */
fun MainActivity.bridge(): WebAppInterface =
    shadowOf(webView()).getJavascriptInterface("AndroidBridge") as WebAppInterface

/** Runs the main looper, moving its clock on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** A network receipt printer on this machine: each connection's bytes, once it closes. */
class LocalPrinter(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    }
    /** Each job as text, in the code page the receipts use. */
    val jobs = CopyOnWriteArrayList<String>()
    /** Each job byte for byte, for the printer commands. */
    val rawJobs = CopyOnWriteArrayList<ByteArray>()
    val id get() = "127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                val bytes = socket.use { it.getInputStream().readBytes() }
                rawJobs.add(bytes)
                jobs.add(String(bytes, GB18030))
            }
        }
    }

    override fun close() = server.close()
}

/** Gives every RFCOMM socket its own Robolectric socket, kept by device address. */
@Implements(BluetoothDevice::class)
class RecordingBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also {
            sockets.computeIfAbsent(device.address) { CopyOnWriteArrayList() }.add(it)
        }

    companion object {
        val sockets = ConcurrentHashMap<String, MutableList<BluetoothSocket>>()
    }
}

/** Reads what the app has written to a Robolectric Bluetooth socket so far, without blocking. */
class SocketReader(socket: BluetoothSocket) {
    private val sink = (Shadow.extract<ShadowBluetoothSocket>(socket)).outputStreamSink
    private val bytes = ByteArrayOutputStream()

    fun text(): String {
        while (sink.available() > 0) {
            val buffer = ByteArray(sink.available())
            bytes.write(buffer, 0, sink.read(buffer))
        }
        return String(bytes.toByteArray(), GB18030)
    }
}
