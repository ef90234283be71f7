package nz.co.renbelix.megaplus_pos_android_main.UI

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.Switch
import nz.co.renbelix.megaplus_pos_android_main.R
import nz.co.renbelix.megaplus_pos_android_main.saveSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.prefs() = getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun SettingsActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun assertReturnsToPosWithRefresh(activity: SettingsActivity) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("refresh", false))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsSavedValuesAndSaveStoresAllSixThenReturnsWithRefresh() {
        saveSettings("CLIENT_NAME" to "acme", "MACHINE_ID" to "M1", "PRINTER_ID" to "10.1.1.5",
            "PAGE_SIZE_HEIGHT" to "50", "PRINT_ROTATE_90" to true)
        val activity = open()
        assertEquals("acme", activity.findViewById<EditText>(R.id.editClientName).text.toString())
        assertEquals("M1", activity.findViewById<EditText>(R.id.editMachineId).text.toString())
        assertEquals("10.1.1.5", activity.findViewById<EditText>(R.id.editPrinterId).text.toString())
        assertEquals("50", activity.findViewById<EditText>(R.id.editPageSizeHeight).text.toString())
        assertTrue(activity.findViewById<Switch>(R.id.switchPrintRotate90).isChecked)
        // The POS screen applies landscape by default, and so does this switch.
        assertTrue(activity.findViewById<Switch>(R.id.switchOrientation).isChecked)

        activity.type(R.id.editClientName, " shop2 ")
        activity.type(R.id.editMachineId, "M2")
        activity.type(R.id.editPrinterId, "127.0.0.1:9100")
        activity.type(R.id.editPageSizeHeight, "70")
        activity.findViewById<Switch>(R.id.switchOrientation).isChecked = false
        activity.findViewById<Switch>(R.id.switchPrintRotate90).isChecked = false
        activity.findViewById<android.widget.Button>(R.id.btnSave).performClick()

        val prefs = activity.prefs()
        assertEquals("shop2", prefs.getString("CLIENT_NAME", null))
        assertEquals("M2", prefs.getString("MACHINE_ID", null))
        assertEquals("127.0.0.1:9100", prefs.getString("PRINTER_ID", null))
        assertEquals("70", prefs.getString("PAGE_SIZE_HEIGHT", null))
        assertFalse(prefs.getBoolean("IS_LANDSCAPE", true))
        assertFalse(prefs.getBoolean("PRINT_ROTATE_90", true))
        assertReturnsToPosWithRefresh(activity)
    }

    @Test
    fun saveWithEmptyMachineIdStoresNothingAndStays() {
        val activity = open()
        activity.type(R.id.editClientName, "acme")
        activity.type(R.id.editMachineId, "  ")
        activity.findViewById<android.widget.Button>(R.id.btnSave).performClick()

        assertTrue(activity.prefs().all.isEmpty())
        assertFalse(activity.isFinishing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backReturnsWithRefreshWithoutSaving() {
        val activity = open()
        activity.type(R.id.editMachineId, "M9")
        activity.findViewById<android.widget.Button>(R.id.btnBack).performClick()

        assertTrue(activity.prefs().all.isEmpty())
        assertReturnsToPosWithRefresh(activity)
    }
}
