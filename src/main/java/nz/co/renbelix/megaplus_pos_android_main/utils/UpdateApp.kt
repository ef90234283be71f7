/*
 * Checks for an app update against the app's own server rather than an app store. It compares the
 * server's version name with the installed one on a worker thread. When the server's version is
 * higher, it switches to the UI thread and starts an APK download and install through the
 * DownloadManager library. The `context` passed in must be an Activity.
 */
package nz.co.renbelix.megaplus_pos_android_main.utils

import android.app.Activity
import android.content.Context
import com.azhon.appupdate.listener.OnDownloadListenerAdapter
import com.azhon.appupdate.manager.DownloadManager
import nz.co.renbelix.megaplus_pos_android_main.R
import nz.co.renbelix.megaplus_pos_android_main.models.AppVersionModel
import nz.co.renbelix.megaplus_pos_android_main.repository.AppRepository
import timber.log.Timber

//this is to check update from the server
//not google play store update
private var downloadManager: DownloadManager? = null
fun checkUpdate(context: Context){
    Timber.d("获取应用版本......")
    // The repository call and the comparison run on a plain thread. Only `startUpdate` is posted
    // to the UI thread.
    Thread {
        val remoteVersionObj = AppRepository.getAppVersion()
        val curVersion = VersionUtils().getCurAppVersion(context)
        // A missing remote object becomes "0.0.0". That compares below any normal installed
        // version, for example 0 - 1 = -1 against "1.2.0", so no update starts.
        val remoteVersion = remoteVersionObj?.version ?: "0.0.0"
        Timber.d("远程版本对象：$remoteVersionObj")
        Timber.d("应用版本：$remoteVersion")
        Timber.d("当前版本：$curVersion")
        val needUpdate = VersionUtils().checkVersionUpdate(remoteVersion, curVersion)
        // A positive result means the remote is newer. For example, "1.3" against "1.2.9" differs
        // at 3 vs 2, gives 1, and starts the update.
        if (needUpdate > 0){
            Timber.d("需要更新，开始更新......")
            (context as Activity).runOnUiThread {
                startUpdate(context,remoteVersionObj)
            }
        }
    }.start()
}
private val listenerAdapter:OnDownloadListenerAdapter = object  : OnDownloadListenerAdapter() {

    override fun downloading(max: Int, progress: Int) {
        // Converts progress to a whole percentage. For example, progress 50 of max 200 gives 25.
        val curr = progress.toDouble()
        val total = max.toDouble()
        val result = (curr / total * 100).toInt()
    }
}
fun startUpdate(context: Context, versionObj: AppVersionModel?) {
    val url = versionObj?.download_url.toString()
    // Fields absent from the server model fall back to fixed defaults here and below.
    val name = versionObj?.app_name?: "MegaPlus_POS.apk"
    val icon = R.mipmap.ic_launcher
    val builder = DownloadManager.Builder(context as Activity)
    builder.apkUrl(url)
    builder.apkName(name)
    builder.smallIcon(icon)
    builder.showNewerToast(true)     //最新版本toast提示
    builder.apkVersionCode(versionObj?.version_code ?: 1)
    builder.apkVersionName(versionObj?.version ?: "1.0.0")
    builder.apkSize("7.7MB")
    builder.apkDescription( versionObj?.release_notes ?: " bug  fix.")
    builder.enableLog(true)
    builder.jumpInstallPage(true)    //跳转安装页面
    builder.showNotification(true)   //显示通知栏
    builder.showBgdToast(false)      //后台弹窗提示
    builder.forcedUpgrade(false)    //强制升级
    builder.onDownloadListener(listenerAdapter)
    // Each call replaces the manager held in the file-level variable before starting its download.
    downloadManager = builder.build()
    downloadManager?.download()
}
