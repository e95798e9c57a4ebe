// Stand-in for the missing APK expansion-file downloader library: the client side of the service
// connection.
package com.obtefen.obbmanager.downloader_library;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
