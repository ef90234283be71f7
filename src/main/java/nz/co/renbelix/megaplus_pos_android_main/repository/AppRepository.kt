package nz.co.renbelix.megaplus_pos_android_main.repository

import nz.co.renbelix.megaplus_pos_android_main.models.AppVersionModel
import nz.co.renbelix.megaplus_pos_android_main.network.RetrofitClient
import timber.log.Timber

object AppRepository {

    // 版本信息
    fun getAppVersion(): AppVersionModel {
        // This is a blocking execute() call, so it must not run on the main thread. It never
        // throws: HTTP errors, non-zero codes, missing data and exceptions all return the same
        // placeholder, with url set to the string "null" and restaurantId 0.
        return try {
            val response = RetrofitClient.appService.getAppVersion().execute()
            if (response.isSuccessful) {
                val resp = response.body()
                // Only code 0 counts as success.
                if (resp != null && resp.code == 0 && resp.data != null) {
                    resp.data
                } else {
                    AppVersionModel(
                        url = "null",
                        restaurantId = 0,
                        version = "",
                        updateDetail = "",
                        createTime = ""
                    )
                }
            } else {
                AppVersionModel(
                    url = "null",
                    restaurantId = 0,
                    version = "",
                    updateDetail = "",
                    createTime = ""
                )
            }
        } catch (e: Exception) {
            // 可以打印日志
            Timber.d("Error fetching app version ${e.message}")
            AppVersionModel(
                url = "null",
                restaurantId = 0,
                version = "",
                updateDetail = "",
                createTime = ""
            )
        }
    }
}
