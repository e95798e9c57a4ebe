package com.obtefen.activityeventsbridge;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Listeners interface for events that are related to activity result and permissions requests.
 */
public interface IActivityRequestEventsListener {

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in
     *                     {@link android.app.Activity#requestPermissions(String[], int)}.
     *
     * @param permissions  The requested permissions.
     *
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     *
     * @see #onActivityResult(int, int, Intent)
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults);

    /**
     * Receive the result from a previous call to
     * {@link android.app.Activity#startActivityForResult(Intent, int)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     *
     * @see #onRequestPermissionsResult
     */
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

}
