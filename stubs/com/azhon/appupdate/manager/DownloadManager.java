/*
 * Stand-in for the app-update downloader (com.azhon.appupdate), which no registry serves: only the
 * members that utils/UpdateApp calls. download() fetches apkUrl off the main thread into the app's
 * own files under apkName, reports progress, and opens the install page for it when
 * jumpInstallPage is set. The other settings are kept for the dialogs and notifications that this
 * stand-in does not show.
 */
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.azhon.appupdate.listener.OnDownloadListenerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final Builder builder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager(Builder builder) {
        this.builder = builder;
    }

    /**
     * Each call starts a bare thread, while the library downloads in a service. A failed fetch
     * only reaches the log, and only when enableLog is set. The library's download listener also
     * has an error callback for this, which this stub's adapter lacks.
     */
    public void download() {
        new Thread(() -> {
            try {
                File apk = fetch();
                mainHandler.post(() -> {
                    if (builder.jumpInstallPage) {
                        install(apk);
                    }
                });
            } catch (IOException e) {
                log("download failed: " + e.getMessage());
            }
        }, "apk-download").start();
    }

    private File fetch() throws IOException {
        File apk = new File(builder.activity.getFilesDir(), builder.apkName);
        log("downloading " + builder.apkUrl + " to " + apk);
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.apkUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            int max = connection.getContentLength();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    int soFar = progress;
                    mainHandler.post(() -> builder.listener.downloading(max, soFar));
                }
            }
        } finally {
            connection.disconnect();
        }
        return apk;
    }

    private void install(File apk) {
        Uri uri = FileProvider.getUriForFile(builder.activity,
                builder.activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.activity.startActivity(intent);
    }

    private void log(String message) {
        if (builder.enableLog) {
            Log.d(TAG, message);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl = "";
        private String apkName = "update.apk";
        private int smallIcon;
        private boolean showNewerToast;
        private int apkVersionCode;
        private String apkVersionName;
        private String apkSize;
        private String apkDescription;
        private boolean enableLog;
        private boolean jumpInstallPage = true;
        private boolean showNotification;
        private boolean showBgdToast;
        private boolean forcedUpgrade;
        private OnDownloadListenerAdapter listener = new OnDownloadListenerAdapter();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder showNewerToast(boolean showNewerToast) {
            this.showNewerToast = showNewerToast;
            return this;
        }

        public Builder apkVersionCode(int apkVersionCode) {
            this.apkVersionCode = apkVersionCode;
            return this;
        }

        public Builder apkVersionName(String apkVersionName) {
            this.apkVersionName = apkVersionName;
            return this;
        }

        public Builder apkSize(String apkSize) {
            this.apkSize = apkSize;
            return this;
        }

        public Builder apkDescription(String apkDescription) {
            this.apkDescription = apkDescription;
            return this;
        }

        public Builder enableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public Builder jumpInstallPage(boolean jumpInstallPage) {
            this.jumpInstallPage = jumpInstallPage;
            return this;
        }

        public Builder showNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public Builder showBgdToast(boolean showBgdToast) {
            this.showBgdToast = showBgdToast;
            return this;
        }

        public Builder forcedUpgrade(boolean forcedUpgrade) {
            this.forcedUpgrade = forcedUpgrade;
            return this;
        }

        public Builder onDownloadListener(OnDownloadListenerAdapter listener) {
            this.listener = listener;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
