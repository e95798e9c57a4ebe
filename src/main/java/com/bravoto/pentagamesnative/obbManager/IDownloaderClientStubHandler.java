/*
 * Receives the stub that ObbManager creates when a download is required.
 */
package com.bravoto.pentagamesnative.obbManager;

import com.obtefen.obbmanager.downloader_library.IStub;

public interface IDownloaderClientStubHandler {
    void onDownloaderClientHasBeenCreated(IStub stub);
}
