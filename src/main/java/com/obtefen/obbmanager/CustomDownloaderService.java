/*
 * Supplies CustomDownloaderService's public key and salt from ObbManager and names
 * CustomAlarmReceiver as the class that receives its alarms.
 */
package com.obtefen.obbmanager;

import android.util.Log;

import com.obtefen.obbmanager.downloader_library.impl.DownloaderService;

public class CustomDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        // A null or empty key is logged but still returned unchanged to the base service.
        if (ObbManager.getBase64PublicKey() == null || ObbManager.getBase64PublicKey().isEmpty()) {
            Log.e("EdkonNativePlugin", "[CustomDownloaderService.getPublicKey] Base64PublicKey is null or empty!");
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
