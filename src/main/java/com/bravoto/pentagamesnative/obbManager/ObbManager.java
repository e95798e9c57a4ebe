/*
 * Checks whether the app's main expansion (OBB) file is present and, if it is not, starts the
 * downloader library's service. The constructor stores the public key in a static field that
 * CustomDownloaderService reads, and builds the expected file list from the installed version
 * code. tryDownloadOBB starts CustomDownloaderService with a notification intent that reopens
 * MainActivity. When a download is needed, it hands a newly created client stub to the stub
 * handler so the caller can connect it.
 */
package com.bravoto.pentagamesnative.obbManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravoto.pentagamesnative.MainActivity;
import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.Helpers;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;
import com.obtefen.obbmanager.downloader_library.IStub;

public class ObbManager {
    /**
     * Describes one expected expansion file: whether it is the main file, the app version it
     * belongs to, and its byte size.
     */
    private static class XAPKFile {
        final boolean mIsMain;
        final int mFileVersion;
        final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    // You must use the public key belonging to your publisher account
    private static String base64PublicKey;
    /**
     * Package-private so CustomDownloaderService can read the key set by the latest constructor
     * call; it is null until an ObbManager is built.
     */
    static String getBase64PublicKey() {
        return base64PublicKey;
    }
    // You should also modify this salt
    static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // The expansion files expected for this APK
    private XAPKFile[] _xAPKS = null;

    private final Context _context;
    private final IDownloaderClient _downloaderClient;
    private final IDownloaderClientStubHandler _stubHandler;

    public ObbManager(Context context, IDownloaderClient downloaderClient, IDownloaderClientStubHandler stubHandler, String publicKey) {
        // The field is static, so each new instance replaces the key for the whole process.
        base64PublicKey = publicKey;

        _context = context;
        _downloaderClient = downloaderClient;
        _stubHandler = stubHandler;

        // Stays 0 if the package lookup fails, so the expected file name is then built from
        // version 0.
        int versionCode = 0;
        try {
            versionCode = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only one main file is expected, keyed to the installed version code.
        _xAPKS = new XAPKFile[] {
                new XAPKFile(
                        true, // true signifies a main file
                        versionCode, // the version of the APK that the file was uploaded against
                        0L // the length of the xAPK in bytes
                )
        };
    }

    public boolean expansionFilesDelivered() {
        // Returns true on the first file found; with a single entry, true means the main file
        // exists.
        for (XAPKFile xf : _xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(_context, xf.mIsMain, xf.mFileVersion);
            Log.i("Unity", String.format("[ObbManager.expansionFilesDelivered] IsMain=%s, FileVersion=%s, FileSize=%s, FileName=%s", xf.mIsMain, xf.mFileVersion, xf.mFileSize, fileName));

            if (Helpers.doesFileExist(_context, fileName, xf.mFileSize, false)) {
                Log.i("Unity", String.format("[ObbManager.expansionFilesDelivered] OBB file exists! FileName=%s", fileName));
                return true;
            }
            Log.e("Unity", String.format("[ObbManager.expansionFilesDelivered] OBB file doesn't exists! FileName=%s", fileName));
        }
        return false;
    }

    public int tryDownloadOBB() {
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(_context, MainActivity.class);
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Start the download
        int startResult = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
        Log.i("Unity", "[ObbManager.tryDownloadOBB] Try to start download service!");
        try {
            // If the lookup throws, startResult keeps DOWNLOAD_REQUIRED, so a stub is still
            // created below.
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(_context, pendingIntent,
                    CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Unity", String.format("[ObbManager.tryDownloadOBB] EXCEPTION! Message=%s", e.getMessage()));
            e.printStackTrace();
        }
        Log.i("Unity", "[ObbManager.tryDownloadOBB] Download service starting result is " + startResult);
        // Any result other than NO_DOWNLOAD_REQUIRED counts as needing a download.
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            Log.i("Unity", "[ObbManager.tryDownloadOBB] Download is required!");

            // Create a stub for our service
            IStub stub = DownloaderClientMarshaller.CreateStub(_downloaderClient, CustomDownloaderService.class);
            // _stubHandler has no null check here, so the constructor must receive a non-null
            // handler.
            _stubHandler.onDownloaderClientHasBeenCreated(stub);
        }
        return startResult;
    }
}
