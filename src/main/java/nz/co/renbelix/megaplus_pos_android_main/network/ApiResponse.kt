/*
 * Generic server reply wrapper holding a status code, a nullable payload, an md5 string, a message
 * and a timestamp.
 */
package nz.co.renbelix.megaplus_pos_android_main.network

data class ApiResponse<T>(
    val code: Int,
    val data: T?,
    val md5: String?,
    val msg: String,
    val timestamp: Long
)
