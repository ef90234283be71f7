/*
 * Exposes methods that JavaScript in a WebView can call through @JavascriptInterface. They close
 * the app, report or update the version, open settings, read the client name and machine id saved
 * by SettingsActivity, and print. Work that touches the UI or a printer is posted to the main
 * looper, so the JavaScript call returns before that work runs.
 */
package nz.co.renbelix.megaplus_pos_android_main.UI

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import nz.co.renbelix.megaplus_pos_android_main.utils.PrinterUtils
import nz.co.renbelix.megaplus_pos_android_main.utils.VersionUtils
import nz.co.renbelix.megaplus_pos_android_main.utils.checkUpdate

import timber.log.Timber

/**
 * context is used for preferences and for starting activities. mainActivity is used only for
 * sticker printing.
 */
class WebAppInterface(private val context: Context, val mainActivity: MainActivity) {
    @JavascriptInterface
    fun closeApp() {
        // When context is not an Activity, the call does nothing.
        if (context is Activity) {
            context.finish()
        }
    }

    @JavascriptInterface
    fun getAppVersion() : String {
        Timber.d("getAppVersion called")

        return  VersionUtils().getCurAppVersion(context)
    }

    @JavascriptInterface
    fun updateApp() {
        // The update check runs only when context is an Activity.
        if (context is Activity) {
            Timber.d("updateApp called")

            checkUpdate(context)
        }
    }

    @JavascriptInterface
    fun openSettingsActivityWithParam(param: String) {
        // Post to the UI thread, since JavaScript calls arrive on a background thread.
        Handler(Looper.getMainLooper()).post {
            val intent = Intent(context, SettingsActivity::class.java)

            // Needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun getMachineId(): String {
        // Returns "111" when no machine id has been saved yet.
        val sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        // fetch key MACHINE_ID. Provide a default if not found.
        val machineId = sharedPref.getString("MACHINE_ID", "111") ?: "22"
        Timber.d("AAAAAAAAAAAAAAAAAAAAAA")
        Timber.d("Machine ID from prefs: $machineId")
        return machineId
    }

    @JavascriptInterface
    fun getClientName(): String {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Returns an empty string when no client name has been saved.
        return prefs.getString("CLIENT_NAME", "") ?: "TEST"
    }

    @JavascriptInterface
    fun printDailySummary(jsonData: String) {
        Timber.d("printDailySummary called with data: $jsonData")
        val mainHandler = Handler(Looper.getMainLooper())

        // Daily summaries and receipts both go to PrinterUtils, each through its own entry point.
        mainHandler.post {
            PrinterUtils.connectPrinterToPrintDailySummary(jsonData)
        }
    }

    @JavascriptInterface
    fun printReceipt(jsonData: String) {
        Timber.d("printReceipt called with data: $jsonData")

        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            PrinterUtils.connectPrinter(jsonData)

        }
    }

    @JavascriptInterface
    fun printSticker(jsonData: String) {
        Timber.d("printStick called with data: $jsonData")
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            // Stickers print through MainActivity, not through PrinterUtils.
            mainActivity.print(jsonData)
        }
    }
}
