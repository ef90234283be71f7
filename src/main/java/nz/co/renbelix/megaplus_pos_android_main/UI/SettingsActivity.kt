/*
 * Shows a settings screen that loads six values from the private "app_settings" preferences into
 * two switches and four text fields, and writes them back on save. Saving needs a non-empty
 * machine id, or the click does nothing. Save and Back both send the user to MainActivity with a
 * "refresh" extra and close this screen.
 */
package nz.co.renbelix.megaplus_pos_android_main.UI

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

import nz.co.renbelix.megaplus_pos_android_main.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The file name "app_settings" and the key names must match saveSettings and the getters
        // in WebAppInterface, or saved values will not be found.
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)

        val switchOrientation = findViewById<Switch>(R.id.switchOrientation)
        val switchPrintRotate90 = findViewById<Switch>(R.id.switchPrintRotate90)
        val editClientName = findViewById<EditText>(R.id.editClientName)
        val editMachineId = findViewById<EditText>(R.id.editMachineId)
        val editPrinterId = findViewById<EditText>(R.id.editPrinterId)
        val editPageSizeHeight = findViewById<EditText>(R.id.editPageSizeHeight)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val btnBack = findViewById<Button>(R.id.btnBack)

        // Load saved values
        editClientName.setText(prefs.getString("CLIENT_NAME", ""))
        editMachineId.setText(prefs.getString("MACHINE_ID", ""))
        editPrinterId.setText(prefs.getString("PRINTER_ID", ""))
        // Defaults when nothing has been saved yet are landscape on, rotate off and a page height
        // of "60".
        switchOrientation.isChecked = prefs.getBoolean("IS_LANDSCAPE", true)
        switchPrintRotate90.isChecked = prefs.getBoolean("PRINT_ROTATE_90", false)
        // Page height is stored as a string, not a number, so it is saved exactly as typed after
        // trimming.
        editPageSizeHeight.setText(prefs.getString("PAGE_SIZE_HEIGHT", "60"))

        btnSave.setOnClickListener {
            val isLandscape = switchOrientation.isChecked
            val isPrintRotate90 = switchPrintRotate90.isChecked
            // Trimming means " A1 " is saved as "A1", and a field of only spaces counts as empty
            // in the machine id check below.
            val clientName = editClientName.text.toString().trim()
            val machineId = editMachineId.text.toString().trim()
            val printerId = editPrinterId.text.toString().trim()
            val pageSizeHeight = editPageSizeHeight.text.toString().trim()

            // A blank machine id stops here: nothing is saved and the screen stays open.
            if (machineId.isEmpty()) {
                return@setOnClickListener
            }

            saveSettings(
                clientName, machineId, printerId,
                isLandscape, isPrintRotate90, pageSizeHeight,
            )
            // Start MainActivity with refresh flag and finish, clearing the instance
            val intent = Intent(this, MainActivity::class.java)
            // With SINGLE_TOP, an existing MainActivity at the top of the stack receives the
            // intent through onNewIntent instead of being created again.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("refresh", true)
            startActivity(intent)
            // finish closes this screen even when MainActivity was not below it in the task.
            finish()
        }

        // Back discards unsaved edits but still asks MainActivity to refresh.
        btnBack.setOnClickListener {
            // Start MainActivity with refresh flag and finish, clearing the instance
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("refresh", true)
            startActivity(intent)
            finish()
        }
    }

    /**
     * All six keys are written in one editor, and apply() updates memory at once while writing to
     * disk in the background.
     */
    private fun saveSettings(
        clientName: String,
        machineId: String,
        printerId: String,
        isLandscape: Boolean,
        isPrintRotate90: Boolean,
        pageSizeHeight: String
    ) {
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        prefs.edit()
            .putString("CLIENT_NAME", clientName)
            .putString("MACHINE_ID", machineId)
            .putString("PRINTER_ID", printerId)
            .putBoolean("IS_LANDSCAPE", isLandscape)
            .putBoolean("PRINT_ROTATE_90", isPrintRotate90)
            .putString("PAGE_SIZE_HEIGHT", pageSizeHeight)
            .apply()
    }
}
