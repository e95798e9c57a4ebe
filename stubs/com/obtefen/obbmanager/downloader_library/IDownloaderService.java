// Stand-in for the missing APK expansion-file downloader library: what a client asks of the
// download service.
package com.obtefen.obbmanager.downloader_library;

import android.os.Messenger;

public interface IDownloaderService {
    /** flags 1: download over cellular networks too. */
    void setDownloadFlags(int flags);

    void requestContinueDownload();

    /** Registers the client's messenger, which then hears the service's state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
