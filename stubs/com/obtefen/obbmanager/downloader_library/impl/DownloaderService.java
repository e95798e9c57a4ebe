// Stand-in for the missing APK expansion-file downloader library: the download service. It asks
// the Play licensing server (a stand-in that always refuses) which files to fetch, and reports the
// outcome to every client that registers through its Messenger.
package com.obtefen.obbmanager.downloader_library.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real download service, this stub never fetches a file or sends progress. The only
 * state it ever reports is STATE_FAILED_UNLICENSED, and it replays that state to each client that
 * registers later. The flags it stores change nothing.
 */
public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private final List<Messenger> mClients = new ArrayList<>();
    private int mState; // 0: nothing reported yet
    private int mFlags;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                mFlags = msg.arg1;
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                checkLicense();
                return true;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                Messenger client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                mClients.add(client);
                if (mState != 0)
                    DownloaderClientMarshaller.CreateProxy(client).onDownloadStateChanged(mState);
                return true;
            default:
                return false;
        }
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense() {
        if (!PlayLicensingServer.isLicensed(getPackageName(), getPublicKey(), getSALT()))
            reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void reportState(int state) {
        mState = state;
        for (Messenger client : mClients)
            DownloaderClientMarshaller.CreateProxy(client).onDownloadStateChanged(state);
    }
}
