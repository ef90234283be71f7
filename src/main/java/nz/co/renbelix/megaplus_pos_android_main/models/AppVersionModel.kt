/*
 * Holds one app release: version name and code, app name, download link and notes.
 */
package nz.co.renbelix.megaplus_pos_android_main.models

data class AppVersionModel(
    val version: String,
    val version_code: Int,
    var app_name: String?,
    val download_url: String,
    val release_notes: String?
)
