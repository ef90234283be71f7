/*
 * Runs the POS web front end in a full-screen WebView and connects it to native keyboard handling
 * and a Bluetooth label printer. onCreate reads the client and print settings from the
 * "app_settings" preferences, then runs the UI, back-blocking, WebView and Bluetooth setup in that
 * order; initWebView must come after initUI because it looks up a view that only exists once
 * setContentView has run. Hardware keys pass through dispatchKeyEvent and the WebView key
 * listener: exit keys are swallowed, and typed characters or Enter are sent into the page's search
 * box through injected JavaScript. print parses a JSON job on an IO coroutine, reconnects the
 * printer when needed and writes one label per product.
 */
package nz.co.renbelix.megaplus_pos_android_main.UI

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.gprinter.bean.PrinterDevices
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

import io.sentry.Sentry
import io.sentry.SentryLevel

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nz.co.renbelix.megaplus_pos_android_main.R
import nz.co.renbelix.megaplus_pos_android_main.utils.BluetoothManager
import nz.co.renbelix.megaplus_pos_android_main.utils.PermissionManager
import nz.co.renbelix.megaplus_pos_android_main.utils.PrinterContent
import nz.co.renbelix.megaplus_pos_android_main.utils.PrinterManager
import nz.co.renbelix.megaplus_pos_android_main.utils.PrinterUtils
import nz.co.renbelix.megaplus_pos_android_main.utils.checkUpdate

import org.json.JSONObject

import timber.log.Timber

/**
 * Implements CallbackListener so the printer SDK can report connection events to the logging
 * methods at the end of the class; only initPrinter registers this activity as the listener, and
 * the devices built in print have no listener set.
 */
class MainActivity : AppCompatActivity(), CallbackListener {
    /**
     * Assigned in initWebView; handleSearchKeyboardEvent checks isInitialized because key events
     * can be dispatched before that assignment.
     */
    private lateinit var webView: WebView
    private lateinit var permissionManager: PermissionManager
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * printerID and clientName are read from preferences in onCreate with an empty default;
     * clientName chooses the URL that initWebView loads.
     */
    private lateinit var printerID: String
    private lateinit var clientName: String
    /**
     * These defaults match the preference defaults used in onCreate, so a fresh install behaves
     * the same before and after the reads.
     */
    private var landscape: Boolean = true
    /**
     * Kept as a string and parsed only when printing; a value that is not an integer, such as
     * "abc", falls back to 60.
     */
    private var pageSizeHeight: String = "60"
    private var printRotate90: Boolean = false

    //    数据
    var printer: PrinterManager = PrinterManager()

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity is started. An empty result map counts as all granted; a map such as
     * {scan=true, connect=false} fails the all() check and only shows the toast, so no scan
     * starts.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val allGranted = if (result.isEmpty()) {
                true
            } else {
                result.all { it.value }
            }
            if (allGranted) {
                startBluetoothScanAndAutoConnect()
            } else {
                Toast.makeText(this, "需要蓝牙相关权限", Toast.LENGTH_SHORT).show()
            }
        }


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(android.R.id.content).viewTreeObserver.addOnGlobalLayoutListener {
            try {
                throw Exception("This app uses Sentry! :)")
            } catch (e: Exception) {
                Sentry.captureException(e)
            }
        }
        // The Timber forest is global, so planting only when it is empty stops a recreated
        // activity from adding a second tree and logging every line twice.
        if (Timber.treeCount == 0) Timber.plant(object : Timber.DebugTree() {})
        // 从 SharedPreferences 中读取客户端与打印设置
        val sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)
        // Each setting is read once here; changes made in settings only take effect when the
        // activity is created again.
        clientName = sharedPreferences.getString("CLIENT_NAME", "").toString()
        printerID = sharedPreferences.getString("PRINTER_ID", "").toString()
        landscape = sharedPreferences.getBoolean("IS_LANDSCAPE", true)
        pageSizeHeight = sharedPreferences.getString("PAGE_SIZE_HEIGHT", "60").toString()
        printRotate90 = sharedPreferences.getBoolean("PRINT_ROTATE_90", false)



        PrinterUtils.initPrinter(applicationContext,printerID)

        // 检查更新
        lifecycleScope.launch { checkUpdate(this@MainActivity) }

        // UI初始化
        initUI()

        // Registered before any content is shown, so back gestures are blocked from the start.
        blockBackDispatcher()

        // WebView初始化
        initWebView()
        // 蓝牙初始化
        initBluetooth()

        Handler(Looper.getMainLooper()).postDelayed({
        }, 4000)


//        埋点
        Sentry.captureMessage("这是一个自定义日志", SentryLevel.INFO)

    }

    /**
     * An incoming intent with refresh=true finishes this instance and starts a new one, so
     * onCreate runs again and reads the saved settings again. The new instance receives the intent
     * in onCreate rather than onNewIntent, so the flag does not restart it a second time.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra("refresh", false) == true) {
            finish()
            startActivity(intent)
        }
    }


    /**
     * bluetoothManager is a lateinit set in initBluetooth during onCreate; the printer handles are
     * closed before the Bluetooth link and its receiver are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        PrinterUtils.closePrinter()
        printer.close()
        bluetoothManager.disconnect()
        bluetoothManager.unregisterReceiver()

    }

    /**
     * The activity sees keys before the focused view does, so Escape and Back are consumed here
     * for both down and up events, and search keys are claimed before the WebView handles them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isBlockedExitKey(event.keyCode)) {
            Timber.d("Blocked keyboard exit key from closing POS app: keyCode=${event.keyCode}")
            return true
        }

        if (handleSearchKeyboardEvent(event)) {
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * onKeyDown and onKeyUp repeat the exit-key block for any event that reaches the activity
     * without passing through dispatchKeyEvent.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (isBlockedExitKey(keyCode)) {
            Timber.d("Blocked keyboard exit key down: keyCode=$keyCode")
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (isBlockedExitKey(keyCode)) {
            Timber.d("Blocked keyboard exit key up: keyCode=$keyCode")
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Does not call super, so the older back path can never finish the activity either.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Timber.d("Blocked back action from closing POS app")
    }

    private fun blockBackDispatcher() {
        // Passing true enables the callback immediately, and binding it to this lifecycle removes
        // it when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Timber.d("Blocked back callback from closing POS app")
            }
        })
    }

    private fun isBlockedExitKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Returns true only when the key was consumed. Ctrl, Alt and Meta combinations are left to the
     * system so shortcuts keep working.
     */
    private fun handleSearchKeyboardEvent(event: KeyEvent): Boolean {
        if (!::webView.isInitialized) return false
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false

        // ACTION_MULTIPLE events carry a whole string in characters instead of a key code; the
        // string is pushed in one piece.
        if (event.action == KeyEvent.ACTION_MULTIPLE) {
            val characters = event.characters.orEmpty()
            if (characters.isNotEmpty()) {
                focusSearchInput()
                pushSearchText(characters)
                return true
            }
        }

        // Submit fires on key up. On key down, Enter maps to character 10, which is an ISO control
        // character, so it falls through below and is not consumed.
        if (event.action == KeyEvent.ACTION_UP && isSubmitSearchKey(event.keyCode)) {
            submitSearchInput()
            return true
        }

        // Only key-down events insert text; other up events go on to the normal dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        // Typing "a" gives "a", which is focused, appended and consumed, so the WebView never
        // receives the raw key and the character is not entered twice.
        val printableText = event.toPrintableText()
        if (printableText.isNotEmpty()) {
            focusSearchInput()
            pushSearchText(printableText)
            return true
        }

        // Composition keys only move focus to the search box, and false lets the input method keep
        // delivering its own text.
        if (isImeCompositionKey(event.keyCode)) {
            focusSearchInput()
        }

        return false
    }

    private fun KeyEvent.toPrintableText(): String {
        // Passing metaState applies Shift and similar modifiers, so Shift+A gives 65 ("A"); a
        // result of 0 means the key has no character.
        val unicodeChar = getUnicodeChar(metaState)
        if (unicodeChar == 0) return ""

        val text = String(Character.toChars(unicodeChar))
        // Filters out keys such as Tab (9) or Enter (10) that produce control characters instead
        // of text.
        return if (text.any { Character.isISOControl(it) }) "" else text
    }

    private fun isSubmitSearchKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    // 229 是输入法组字时上报的键码
    private fun isImeCompositionKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_UNKNOWN || keyCode == 229
    }

    /**
     * Uses the page's own focus hook when it exists and otherwise focuses the search input
     * directly. The cursor is moved to the end so that text pushed next is appended after what is
     * already there.
     */
    private fun focusSearchInput() {
        evaluateSearchJavascript(
            """
            (function() {
                if (window.__MPPF_FOCUS_SEARCH__) {
                    window.__MPPF_FOCUS_SEARCH__();
                    return;
                }
                var input = document.querySelector(".MainSearchBarCom input");
                if (input && input.focus) {
                    input.focus({ preventScroll: true });
                    if (input.setSelectionRange) {
                        var end = input.value ? input.value.length : 0;
                        input.setSelectionRange(end, end);
                    }
                }
            })()
            """.trimIndent()
        )
    }

    private fun pushSearchText(text: String) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes and backslashes, so
        // input such as a"b stays inside the JavaScript string literal.
        val encodedText = JSONObject.quote(text)
        // The fallback path appends the text and dispatches input and change events, because
        // setting value alone fires no events and page listeners would not see the change.
        evaluateSearchJavascript(
            """
            (function() {
                var text = $encodedText;
                if (window.__MPPF_PUSH_SEARCH_TEXT__) {
                    window.__MPPF_PUSH_SEARCH_TEXT__(text);
                    return;
                }
                var input = document.querySelector(".MainSearchBarCom input");
                if (!input) return;
                input.focus({ preventScroll: true });
                input.value = (input.value || "") + text;
                input.dispatchEvent(new Event("input", { bubbles: true }));
                input.dispatchEvent(new Event("change", { bubbles: true }));
            })()
            """.trimIndent()
        )
    }

    private fun submitSearchInput() {
        // Without the page hook, this sends a synthetic Enter keydown and also clicks the search
        // button if one exists, covering handlers bound to either.
        evaluateSearchJavascript(
            """
            (function() {
                if (window.__MPPF_SUBMIT_SEARCH__) {
                    window.__MPPF_SUBMIT_SEARCH__();
                    return;
                }
                var input = document.querySelector(".MainSearchBarCom input");
                if (!input) return;
                input.dispatchEvent(new KeyboardEvent("keydown", { key: "Enter", code: "Enter", keyCode: 13, which: 13, bubbles: true }));
                var button = document.querySelector(".MainSearchBarCom .ant-input-search-button");
                if (button && button.click) button.click();
            })()
            """.trimIndent()
        )
    }

    /**
     * evaluateJavascript must run on the WebView's thread; posting also keeps scripts in order, so
     * a focus call always runs before the push that follows it. The script result is ignored.
     */
    private fun evaluateSearchJavascript(script: String) {
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    private fun initUI() {
        // Both choices are landscape: false selects reverse landscape, which is the same screen
        // turned 180 degrees.
        requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

//        全屏
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system bar insets so content is not drawn under bars while
        // they are shown.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // API 30 and later hide the bars through WindowInsetsController; a swipe shows them only
        // for a moment. Older versions use the deprecated immersive-sticky flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }



    }

    private fun initWebView() {
        webView = findViewById(R.id.webview)

        // The WebView must be focusable to receive key events, which the listener below depends
        // on.
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true

        webView.setOnKeyListener { _, keyCode, event ->
            when {
                isBlockedExitKey(keyCode) -> {
                    Timber.d("Blocked WebView keyboard exit key: keyCode=$keyCode")
                    true
                }

                // Key events that reach the WebView directly go through the same search handling
                // as those seen in dispatchKeyEvent.
                event != null -> handleSearchKeyboardEvent(event)
                else -> false
            }
        }

        val webSettings = webView.settings
        // JavaScript must be enabled for the injected search scripts and the AndroidBridge
        // interface to work.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url.toString()
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connect()
                    connection.responseCode
                } catch (e: Exception) {
                    view?.post {
                        val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        intent.putExtra("refresh", true)
                        startActivity(intent)
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)

                // Only main-frame failures open settings; a failed image or script inside the page
                // is ignored. CLEAR_TOP with SINGLE_TOP reuses an existing SettingsActivity in the
                // task instead of stacking a new one.
                if (request.isForMainFrame) {
                    val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    intent.putExtra("refresh", true)
                    startActivity(intent)
                }

            }
        }

        webView.webChromeClient = WebChromeClient()
        // Replaces the LOAD_DEFAULT mode set above, and clearCache(true) also removes files on
        // disk, so every start fetches the page from the network.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
        webView.clearHistory()
        // Exposes a WebAppInterface to page scripts as window.AndroidBridge.
        webView.addJavascriptInterface(WebAppInterface(this, this), "AndroidBridge")

        val path = "https://pos-${clientName}.retail-cloud.example/"
        Timber.d("Loading URL: $path")
//        判断读取path设置

        if (clientName == "test-api" || clientName == "") {
            webView.loadUrl("http://203.0.113.10:38080/main/")
        } else{
            webView.loadUrl(path)
        }

    }

    private fun initBluetooth() {
        permissionManager = PermissionManager(this)
        bluetoothManager = BluetoothManager(this, "Printer_", true)
        // The receiver is registered before scanning starts so discovery broadcasts are not
        // missed.
        bluetoothManager.registerReceiver()

        // Without permissions the scan is deferred: the launcher callback starts it only after
        // every permission is granted.
        if (!permissionManager.hasBluetoothPermissions()) {
            permissionManager.requestBluetoothPermissions(permissionLauncher)
        } else {
            startBluetoothScanAndAutoConnect()
        }
    }

    private fun initPrinter() {
        printer.init(this)
        var bluetoothMac = bluetoothManager.getConnectedDevice()?.address
        if (bluetoothMac == null) {
            bluetoothMac = "DC:1D:30:02:C9:3E"
        }
        val printerDevices = PrinterDevices.Build()
            .setContext(this)
            .setConnMethod(ConnMethod.BLUETOOTH)
            .setMacAddress(bluetoothMac)
            .setCommand(Command.TSC)
            .setCallbackListener(this)
            .build()
        printer.connect(printerDevices)
    }


    fun print(jsonData: String) {
        printer.init(this)
        // Runs on Dispatchers.IO because connecting and writing to the printer block. A connection
        // is attempted only when there is no port or connectState is false. In that case the
        // address of the current Bluetooth device is used, or a fixed address if none is
        // connected, and the job waits a fixed 2000 ms before writing.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Timber.d("Starting print job...")

                // 检查打印机连接状态
                if (printer.portManager == null || !printer.connectState) {
                    Timber.d("Printer not connected, attempting to connect...")

                    var bluetoothMac = bluetoothManager.getConnectedDevice()?.address
                    if (bluetoothMac == null) {
                        bluetoothMac = "DC:1D:30:02:C9:3E"
                    }

                    val printerDevices = PrinterDevices.Build()
                        .setContext(this@MainActivity)
                        .setConnMethod(ConnMethod.BLUETOOTH)
                        .setMacAddress(bluetoothMac)
                        .setCommand(Command.TSC)
                        .build()

                    printer.connect(printerDevices)
                    delay(2000)
                }

                Timber.d(printer.portManager.toString())

                // 解析 JSON 数据
                val gson = Gson()
                val type = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                // Gson parses untyped JSON numbers as Double, which is why the sizes below are
                // parsed from strings: logo_size 20 becomes "20.0", then 20.0f, then 20. A missing
                // key becomes "null" and uses the default.
                val jsonMap = gson.fromJson<Map<String, Any>>(jsonData, type)

                // 提取数据
                val products = jsonMap["products"] as? List<Map<String, Any>>

                // A reference or time that is not a string throws ClassCastException, which the
                // generic catch reports as a print failure.
                val reference = (jsonMap["reference"] ?: "") as String
                val time = (jsonMap["time"] ?: "") as String
                // Not cast, so a number 3 gives "3.0" and a missing key gives the text "null".
                val count = (jsonMap["count"]).toString()

                val logoURL = (jsonMap["logo_url"] ?: "") as String
                val qrcodeURL = (jsonMap["qrcode_url"] ?: "") as String
                val logoSize = (jsonMap["logo_size"].toString().toFloatOrNull() ?: 20f).toInt()
                val qrcodeSize = (jsonMap["qrcode_size"].toString().toFloatOrNull() ?: 4f).toInt()

//                日志
                Timber.d(jsonMap["qrcode_size"].toString())
                Timber.d(qrcodeSize.toString())



                // 遍历产品信息并逐个打印
                products?.forEach { product ->
                    val name = product["name"] as? String ?: ""
                    val cur = product["cur"] as? String ?: ""
                    val shortDesc = product["short_desc"] as? String ?: ""
                    // The first info line is passed as its own argument and the rest as a list:
                    // ["A","B","C"] sends "A" and ["B","C"].
                    val infos = product["infos"] as? List<String> ?: emptyList()

                    val productQrcodeURL = product["qrcode_url"] as? String
                    val finalQrcodeURL =
                        if (!productQrcodeURL.isNullOrBlank()) productQrcodeURL else qrcodeURL
                    Timber.d("Product name: $name Reference: $reference, Time: $time, Count: $count, Cur: $cur")
                    Timber.d("Logo URL: $logoURL, Product QR Code URL: $finalQrcodeURL")
                    Timber.d("----------------------------------")
                    infos.forEach { data ->
                        Timber.d("Info: $data")
                    }
                    // 发送打印数据
                    printer.portManager?.writeDataImmediately(
                        PrinterContent.getLabel(
                            this@MainActivity,
                            2,
                            pageSizeHeight.toIntOrNull() ?: 60,
                            reference,
                            cur,
                            count,
                            time,
                            infos.firstOrNull() ?: "",
                            name,
                            shortDesc,
                            infos.drop(1),
                            logoURL,
                            finalQrcodeURL,
                            logoSize,
                            qrcodeSize,
                            printRotate90
                        )
                    )
                }

            } catch (e: IOException) {
                // IOException is caught before the general Exception so communication errors get
                // their own message. Toasts need the main thread, so they are shown there.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "打印机通信失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "打印失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The printer is closed only if no port exists; a working connection stays open
                // for the next job.
                if (printer.portManager == null) {
                    printer.close()
                }
            }
        }
    }


    private fun startBluetoothScanAndAutoConnect() {
        // Only the second callback does anything: it shows a toast with the result and message;
        // the first is empty.
        bluetoothManager.startDiscovery({ }, { result, message ->
            Timber.d("Bluetooth connection result: $result,) $message")
            if (result) {
                Toast.makeText(this, "已自动连接目标蓝牙设备", Toast.LENGTH_SHORT).show()
                bluetoothManager.disconnect()
            } else {
                Toast.makeText(this, "自动连接失败: $message", Toast.LENGTH_SHORT).show()
            }

        })
    }

    // ==================== CallbackListener 实现 ====================

    override fun onConnecting() {
        Timber.d("Printer is connecting...")
    }

    override fun onCheckCommand() {
        Timber.d("Printer command checked.")
    }

    override fun onSuccess(printerDevices: PrinterDevices?) {
        Timber.d("Printer connected successfully: $printerDevices")
    }

    override fun onReceive(data: ByteArray?) {
        Timber.d("Received data from printer: ${data?.contentToString()}")
    }

    override fun onFailure() {
        Timber.d("Printer connection failed.")
    }

    override fun onDisconnect() {
        Timber.d("Printer disconnected.")
    }

}
