package nz.co.renbelix.megaplus_pos_android_main.repository

import nz.co.renbelix.megaplus_pos_android_main.models.AppVersionModel
import nz.co.renbelix.megaplus_pos_android_main.network.RetrofitClient
import timber.log.Timber

object AppRepository {

    // Stands in for the server's answer whenever it can't be read.
    private fun placeholderVersion() = AppVersionModel(
        version = "",
        version_code = 0,
        app_name = null,
        download_url = "null",
        release_notes = null
    )

    // 版本信息
    fun getAppVersion(): AppVersionModel {
        // This is a blocking execute() call, so it must not run on the main thread. It never
        // throws: HTTP errors, non-zero codes, missing data and exceptions all return the same
        // placeholder, with download_url set to the string "null" and version_code 0.
        return try {
            val response = RetrofitClient.appService.getAppVersion().execute()
            if (response.isSuccessful) {
                val resp = response.body()
                // Only code 0 counts as success.
                if (resp != null && resp.code == 0 && resp.data != null) {
                    resp.data
                } else {
                    placeholderVersion()
                }
            } else {
                placeholderVersion()
            }
        } catch (e: Exception) {
            // 可以打印日志
            Timber.d("Error fetching app version ${e.message}")
            placeholderVersion()
        }
    }
}
