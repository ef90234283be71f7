/*
 * Holds a Bluetooth device's name, MAC and signal strength, each a nullable string.
 */
package nz.co.renbelix.megaplus_pos_android_main.models

data class BluetoothModel(
    var bluetoothName: String? = null,
    var bluetoothMac: String? = null,
    var bluetoothStrength: String? = null
)
