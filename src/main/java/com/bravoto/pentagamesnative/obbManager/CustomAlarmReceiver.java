/*
 * Broadcast receiver that, when its alarm fires, asks the downloader library to start
 * CustomDownloaderService if the expansion download still needs to run. A package lookup failure
 * is only printed.
 */
package com.bravoto.pentagamesnative.obbManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;

public class CustomAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
