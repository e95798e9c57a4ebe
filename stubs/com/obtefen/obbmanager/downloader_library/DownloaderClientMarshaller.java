// Stand-in for the missing APK expansion-file downloader library: starts the download service and
// carries its reports to a client through Messengers.
package com.obtefen.obbmanager.downloader_library;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.obtefen.obbmanager.downloader_library.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final int MSG_ONDOWNLOADPROGRESS = 11;

    private static final String PARAM_TOTAL = "total";
    private static final String PARAM_PROGRESS = "progress";
    private static final String PARAM_TIME_REMAINING = "timeRemaining";
    private static final String PARAM_SPEED = "speed";

    /**
     * NO_DOWNLOAD_REQUIRED when the main file of this app's version code is in place; else starts
     * serviceClass, handing it notificationClient, and returns LVL_CHECK_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // Only the main file's presence decides here, and DOWNLOAD_REQUIRED is never returned; the
        // library's version decides from its download database and the files listed there, and
        // returns DOWNLOAD_REQUIRED when a download is still needed.
        if (Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, true, versionCode), 0, false))
            return NO_DOWNLOAD_REQUIRED;

        Intent service = new Intent(context, serviceClass);
        service.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }

    /** The same, for an alarm's Intent that carries the notification's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    /** What the service uses to report to a client's messenger. */
    public static IDownloaderClient CreateProxy(Messenger clientMessenger) {
        return new Proxy(clientMessenger);
    }

    private static class Proxy implements IDownloaderClient {
        private final Messenger mMessenger;

        Proxy(Messenger messenger) {
            mMessenger = messenger;
        }

        private void send(Message msg) {
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("DownloaderClient", "[Proxy.send] " + e.getMessage());
            }
        }

        @Override
        public void onServiceConnected(Messenger m) {
            // The stub hands the service's messenger to its client itself, when it is bound.
        }

        @Override
        public void onDownloadStateChanged(int newState) {
            send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
            Bundle data = msg.getData();
            data.putLong(PARAM_TOTAL, progress.mOverallTotal);
            data.putLong(PARAM_PROGRESS, progress.mOverallProgress);
            data.putLong(PARAM_TIME_REMAINING, progress.mTimeRemaining);
            data.putFloat(PARAM_SPEED, progress.mCurrentSpeed);
            send(msg);
        }
    }

    /** Binds to the service while connected; its messenger's messages reach the client on the main thread. */
    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private final Messenger mMessenger;
        private boolean mBound;

        private boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ONDOWNLOADSTATE_CHANGED:
                    mClient.onDownloadStateChanged(msg.arg1);
                    return true;
                case MSG_ONDOWNLOADPROGRESS:
                    Bundle data = msg.getData();
                    mClient.onDownloadProgress(new DownloadProgressInfo(data.getLong(PARAM_TOTAL),
                            data.getLong(PARAM_PROGRESS), data.getLong(PARAM_TIME_REMAINING), data.getFloat(PARAM_SPEED)));
                    return true;
                default:
                    return false;
            }
        }

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
            mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            // Unlike the library's Stub, which puts its messenger into the bind intent, this bind
            // carries nothing, so the service learns the client's messenger only from a message
            // the client sends.
            mBound = c.bindService(new Intent(c, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (mBound)
                c.unbindService(mConnection);
            mBound = false;
        }
    }
}
