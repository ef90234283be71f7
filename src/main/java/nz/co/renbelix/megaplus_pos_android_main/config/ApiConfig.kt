package nz.co.renbelix.megaplus_pos_android_main.config

object ApiConfig {
    /**
     * The trailing slash lets relative paths resolve under api/v1/. The system property
     * pos.api.base.url points it elsewhere, such as a server on this machine.
     */
    val BASE_URL: String = System.getProperty("pos.api.base.url", "https://test-api.shop.example/api/v1/")
}
