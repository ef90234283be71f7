/*
 * Holds a fixed version type label, "main", as a compile-time constant.
 */
package nz.co.renbelix.megaplus_pos_android_main.config

object AppConfig {
    const val VERSION_TYPE = "main"
}
