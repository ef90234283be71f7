package nz.co.renbelix.megaplus_pos_android_main.UI

import android.content.Intent
import nz.co.renbelix.megaplus_pos_android_main.bridge
import nz.co.renbelix.megaplus_pos_android_main.saveSettings
import nz.co.renbelix.megaplus_pos_android_main.startPos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    @Test
    fun bridgeAnswersThePagesQueries() {
        saveSettings("MACHINE_ID" to "M-7", "CLIENT_NAME" to "acme")
        val activity = startPos()
        val bridge = activity.bridge()

        assertEquals("M-7", bridge.getMachineId())
        assertEquals("acme", bridge.getClientName())
        assertEquals("1.0.0", bridge.getAppVersion())

        shadowOf(activity).clearNextStartedActivities()
        bridge.openSettingsActivityWithParam("printer")
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        bridge.closeApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unsavedIdsFallBackToTheirDefaults() {
        val bridge = startPos().bridge()
        assertEquals("111", bridge.getMachineId())
        assertEquals("", bridge.getClientName())
    }
}
