/*
 * Broadcast receiver that, when fired, asks the downloader library to start
 * CustomDownloaderService if a download is still required.
 */
package com.obtefen.obbmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;

public class CustomAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    context, intent, CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name is only printed, so the receiver returns without starting the
            // service.
            e.printStackTrace();
        }

    }
}
