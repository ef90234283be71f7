/*
 * Stand-in for the app-update downloader (com.azhon.appupdate), which no registry serves: the
 * download's progress, told on the main thread.
 */
package com.azhon.appupdate.listener;

public class OnDownloadListenerAdapter {
    /** Bytes so far of max (max is -1 when the server gives no length). Does nothing until overridden. */
    public void downloading(int max, int progress) {
    }
}
