/*
 * Gives the downloader library this app's licensing settings: the public key and salt held by
 * ObbManager, and CustomAlarmReceiver as its alarm receiver.
 */
package com.bravoto.pentagamesnative.obbManager;

import android.util.Log;

import com.obtefen.obbmanager.downloader_library.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        // This only logs a missing key; the null or empty value is still returned, so an
        // ObbManager must be constructed before the service runs.
        if (ObbManager.getBase64PublicKey() == null || ObbManager.getBase64PublicKey().isEmpty()) {
            Log.e("Unity", "[CustomDownloaderService.getPublicKey] Base64PublicKey is null or empty!");
        }
        return ObbManager.getBase64PublicKey();
    }

    @Override
    public byte[] getSALT() {
        return ObbManager.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return CustomAlarmReceiver.class.getName();
    }
}
