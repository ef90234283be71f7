package nz.co.renbelix.megaplus_pos_android_main.config

object ApiConfig {
    /**
     * The trailing slash lets relative paths resolve under api/v1/.
     */
    const val BASE_URL = "https://test-api.shop.example/api/v1/"
}
