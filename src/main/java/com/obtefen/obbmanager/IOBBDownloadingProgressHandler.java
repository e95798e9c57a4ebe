/*
 * Receives OBB download progress figures and each new download state value.
 */
package com.obtefen.obbmanager;

public interface IOBBDownloadingProgressHandler {
    void onDownloadProgress(long totalSize, long downloadedSize, float overallAverageDownloadProgress, long timeRemaining);
    void onDownloadStateChanged(int newState);
}
