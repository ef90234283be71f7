/*
 * Lists the runtime permissions that Bluetooth scanning needs, and checks or requests them for an
 * activity. The list is rebuilt on each access from the running SDK level. hasBluetoothPermissions
 * is true only when every entry is granted, and requestBluetoothPermissions hands the same array
 * to a launcher the caller registered, whose callback receives the results.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

class PermissionManager(private val activity: Activity) {

    companion object {
        val bluetoothPermissions: Array<String>
            get() {
                val permissions = mutableListOf<String>()
                // Android 12 (S) and later require BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while
                // older versions require fine location for scanning; fine location is also
                // requested on all versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add(android.Manifest.permission.BLUETOOTH_SCAN)
                    permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                }
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                return permissions.toTypedArray()
            }
    }

    fun hasBluetoothPermissions(): Boolean =
        bluetoothPermissions.all {
            ContextCompat.checkSelfPermission(
                activity,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }

    fun requestBluetoothPermissions(launcher: ActivityResultLauncher<Array<String>>) {
        launcher.launch(bluetoothPermissions)
    }
}
