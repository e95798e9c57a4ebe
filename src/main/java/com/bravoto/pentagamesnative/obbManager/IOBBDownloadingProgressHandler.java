/*
 * Callbacks for expansion file download state changes and progress figures, including speed and
 * remaining time.
 */
package com.bravoto.pentagamesnative.obbManager;

public interface IOBBDownloadingProgressHandler {
    void onDownloadStateChanged(int newState);
    void onDownloadProgress(long downloaded, long toDownloadTotal, float currentSpeed, long timeRemaining);
}
