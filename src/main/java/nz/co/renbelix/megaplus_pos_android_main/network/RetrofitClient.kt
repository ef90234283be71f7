/*
 * Builds one shared Retrofit instance on first use and exposes the AppService API through it.
 * Requests go to ApiConfig.BASE_URL through an OkHttp client that logs each call, and Gson turns
 * JSON bodies into objects.
 */
package nz.co.renbelix.megaplus_pos_android_main.network

import nz.co.renbelix.megaplus_pos_android_main.config.ApiConfig
import nz.co.renbelix.megaplus_pos_android_main.services.AppService
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private val retrofit: Retrofit by lazy {
        // 日志
        val logging = HttpLoggingInterceptor().apply {
            // BODY logs headers and full request and response bodies for every call.
            level = HttpLoggingInterceptor.Level.BODY
        }

        // OkHttp
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    // 供外部使用 AppService
    val appService: AppService by lazy {
        retrofit.create(AppService::class.java)
    }
}
