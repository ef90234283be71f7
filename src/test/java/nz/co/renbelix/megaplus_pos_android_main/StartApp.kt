package nz.co.renbelix.megaplus_pos_android_main

import android.content.Context
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import nz.co.renbelix.megaplus_pos_android_main.UI.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: `mvn test -Dtest=StartApp -Dclient=acme`. Saves the client name as
 * the settings screen would, launches MainActivity in its host and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("CLIENT_NAME", System.getProperty("client", "")).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("Loaded URL: ${webView.lastLoadedUrl}")
        println("Bridge AndroidBridge: ${webView.getJavascriptInterface("AndroidBridge")?.javaClass?.name}")
    }
}
