// Stand-in for the missing APK expansion-file downloader library: one progress report.
package com.obtefen.obbmanager.downloader_library;

/**
 * Not Parcelable, unlike the library's class.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // ms
    public float mCurrentSpeed; // kB/ms

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
