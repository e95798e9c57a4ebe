/*
 * Wraps Android runtime-permission calls for one Activity and turns the system's result back into
 * a single callback. The caller checks with isPermissionGranted, may consult
 * shouldShowRequestPermissionRationale, then calls requestPermission. It must forward the
 * Activity's onRequestPermissionsResult arguments to handlePermissionRequestResponse. That method
 * logs them and, for this class's request code, reports the first permission's outcome to the
 * handler set through setPermissionRequestHandler.
 */
package com.bravoto.pentagamesnative.permissionsManager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bravoto.pentagamesnative.utils.Utils;

public class PermissionsManager {

    /**
     * Tags every request made here, so results for other request codes are ignored in
     * handlePermissionRequestResponse.
     */
    private final static int PERMISSIONS_REQUEST_CODE = 7;

    /**
     * May stay null, in which case results are logged but not delivered.
     */
    private IPermissionRequestHandler _handler;
    private final Activity _activity;


    public PermissionsManager(Activity activity) {
        _activity = activity;
    }


    public void setPermissionRequestHandler(IPermissionRequestHandler handler) {
        _handler = handler;
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission);
    }

    /**
     * Asks for one permission at a time, which is why the response only looks at index 0.
     */
    public void requestPermission(String permission) {
        ActivityCompat.requestPermissions(_activity, new String[]{ permission }, PERMISSIONS_REQUEST_CODE);
    }

    public void handlePermissionRequestResponse(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                Log.i(Utils.LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] permissions[%s]=%s", i, permissions[i]));
            }
        }
        else {
            Log.e(Utils.LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] permissions array is null!");
        }


        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                Log.i(Utils.LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] grantResults[%s]=%s", i, grantResults[i]));
            }
        }
        else {
            Log.e(Utils.LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] grantResults array is null!");
        }



        // Only the first entry is reported; an empty grantResults, as when the dialog is
        // dismissed, counts as denied, and an empty permissions array is reported as "".
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (_handler != null) {
                    _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", true);
                }
            }
            else {
                if (_handler != null) {
                    _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", false);
                }
            }
        }
    }

}
