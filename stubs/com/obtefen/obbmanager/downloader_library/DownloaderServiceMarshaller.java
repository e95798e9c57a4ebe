// Stand-in for the missing APK expansion-file downloader library: carries a client's requests to
// the download service through its Messenger.
package com.obtefen.obbmanager.downloader_library;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    public static final int MSG_SET_DOWNLOAD_FLAGS = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 3;
    public static final String PARAM_MESSENGER = "messenger";

    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return new IDownloaderService() {
            private void send(Message msg) {
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "[Proxy.send] " + e.getMessage());
                }
            }

            @Override
            public void setDownloadFlags(int flags) {
                // This stub carries the flags in arg1, whereas the downloader library puts them in
                // the message's Bundle under a flags key.
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
                send(msg);
            }
        };
    }
}
