/*
 * Reads the installed app's version name and compares two dotted version strings part by part as
 * integers.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.content.Context
import kotlin.math.max

class VersionUtils {
    //获取当前应用的版本名称
    fun getCurAppVersion(context: Context): String {
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        return pi.versionName
    }

    //比对当前应用的版本名称与远程服务器的版本名称
    fun checkVersionUpdate(v1: String, v2: String): Int {
        val parts1 = v1.split(".")
        val parts2 = v2.split(".")
        val maxLength = max(parts1.size, parts2.size)
        for (i in 0 until maxLength) {
            val part1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
            val part2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0
            if (part1 != part2) {
                return part1 - part2
            }
        }
        return 0
    }
}
