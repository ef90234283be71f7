package nz.co.renbelix.megaplus_pos_android_main.UI

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import nz.co.renbelix.megaplus_pos_android_main.bridge
import nz.co.renbelix.megaplus_pos_android_main.saveSettings
import nz.co.renbelix.megaplus_pos_android_main.startPos
import nz.co.renbelix.megaplus_pos_android_main.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsTheClientsPosInLandscapeWithTheBridge() {
        saveSettings("CLIENT_NAME" to "acme")
        val activity = startPos()

        assertEquals("https://pos-acme.retail-cloud.example/", shadowOf(activity.webView()).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.webView().settings.javaScriptEnabled)
        assertEquals(activity, activity.bridge().mainActivity)
    }

    @Test
    fun blankOrTestClientLoadsTheTestPageAndOrientationFollowsTheSetting() {
        saveSettings("CLIENT_NAME" to "", "IS_LANDSCAPE" to false)
        val blank = startPos()
        assertEquals("http://203.0.113.10:38080/main/", shadowOf(blank.webView()).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, blank.requestedOrientation)

        saveSettings("CLIENT_NAME" to "test-api")
        assertEquals("http://203.0.113.10:38080/main/", shadowOf(startPos().webView()).lastLoadedUrl)
    }

    @Test
    fun keyboardTypesIntoTheSearchBoxAndNeverClosesTheApp() {
        val activity = startPos()
        val webView = shadowOf(activity.webView())

        for (keyCode in listOf(KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BACK)) {
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)))
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode)))
        }
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        ShadowLooper.idleMainLooper()
        assertTrue(webView.lastEvaluatedJavascript.contains("var text = \"a\";"))

        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)))
        ShadowLooper.idleMainLooper()
        assertTrue(webView.lastEvaluatedJavascript.contains("__MPPF_SUBMIT_SEARCH__"))

        assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN)))
        ShadowLooper.idleMainLooper()
        assertTrue(webView.lastEvaluatedJavascript.contains("__MPPF_FOCUS_SEARCH__"))
    }

    @Test
    fun mainFrameLoadErrorOpensSettingsAndRefreshRestartsThePos() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val client = shadowOf(activity.webView()).webViewClient
        shadowOf(activity).clearNextStartedActivities()
        client.onReceivedError(activity.webView(), request(mainFrame = false), error())
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        client.onReceivedError(activity.webView(), request(mainFrame = true), error())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("refresh", false))

        val refresh = Intent(activity, MainActivity::class.java).putExtra("refresh", true)
        controller.newIntent(refresh)
        assertTrue(activity.isFinishing)
        assertEquals(refresh, shadowOf(activity).nextStartedActivity)
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://pos-acme.retail-cloud.example/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }
}
