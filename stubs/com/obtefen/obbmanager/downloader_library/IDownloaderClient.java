// Stand-in for the missing APK expansion-file downloader library: what the download service
// reports to its clients.
package com.obtefen.obbmanager.downloader_library;

import android.os.Messenger;

/**
 * The real downloader library also reports idle, URL-fetching, connecting and downloading states,
 * which this stub does not define.
 */
public interface IDownloaderClient {
    int STATE_COMPLETED = 1;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 2;
    int STATE_PAUSED_BY_REQUEST = 3;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 4;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 5;
    int STATE_PAUSED_WIFI_DISABLED = 6;
    int STATE_PAUSED_NEED_WIFI = 7;
    int STATE_PAUSED_ROAMING = 8;
    int STATE_PAUSED_NETWORK_SETUP_FAILURE = 9;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 10;
    int STATE_FAILED_UNLICENSED = 11;
    int STATE_FAILED_FETCHING_URL = 12;
    int STATE_FAILED_SDCARD_FULL = 13;
    int STATE_FAILED_CANCELED = 14;
    int STATE_FAILED = 15;

    /** m: the service's messenger, for DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
