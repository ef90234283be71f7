/*
 * Declares the version-check endpoint; each call returns a Retrofit Call that the caller runs,
 * either blocking or queued.
 */
package nz.co.renbelix.megaplus_pos_android_main.services

import nz.co.renbelix.megaplus_pos_android_main.models.AppVersionModel
import nz.co.renbelix.megaplus_pos_android_main.network.ApiResponse
import retrofit2.Call
import retrofit2.http.GET

interface AppService {

    @GET("pos/app/version/main/")
    fun getAppVersion(): Call<ApiResponse<AppVersionModel>>
}
