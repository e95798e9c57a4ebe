/*
 * Callback that receives the downloader client stub once it is created.
 */
package com.obtefen.obbmanager;

import com.obtefen.obbmanager.downloader_library.IStub;

public interface  IDownloaderClientStubHandler {
    void onDownloaderClientHasBeenCreated(IStub downloaderClientStub);
}
