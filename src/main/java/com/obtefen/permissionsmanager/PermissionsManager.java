/*
 * Requests one runtime permission at a time for an Activity and delivers the answer to an optional
 * IPermissionRequestHandler. The platform returns permission results to the Activity, so
 * requestPermission first registers this object with the IActivityEventsBridge under
 * PERMISSIONS_REQUEST_CODE. onRequestPermissionsResult unregisters it once the matching result
 * arrives. isPermissionGranted and shouldShowRequestPermissionRationale are plain synchronous
 * queries.
 */
package com.obtefen.permissionsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;

public class PermissionsManager implements IActivityRequestEventsListener
{
    public final String LOG_TAG = "EdkonNativePlugin";

    private IPermissionRequestHandler _handler;

    final private Activity _activity;
    final private IActivityEventsBridge _activityEventsBridge;

    /**
     * Shared by registration, the request and the result filter; results carrying any other code
     * are ignored.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 7;

    public PermissionsManager(Activity activity, IActivityEventsBridge activityEventsBridge)
    {
        _activity = activity;
        _activityEventsBridge = activityEventsBridge;
    }

    public void setPermissionRequestHandler(IPermissionRequestHandler handler)
    {
        _handler = handler;
    }

    public boolean isPermissionGranted(String permission)
    {
        return ContextCompat.checkSelfPermission(_activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user denied the permission before but the system still allows asking again.
     */
    public boolean shouldShowRequestPermissionRationale(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(_activity, permission);
    }

    public void requestPermission(String permission)
    {
        // Registering before the request means the bridge already routes the result here when the
        // system answers.
        _activityEventsBridge.registerRequestListener(PERMISSIONS_REQUEST_CODE, this);

        ActivityCompat.requestPermissions(_activity, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSIONS_REQUEST_CODE)
        {
            // A result is consumed once; a later result with this code is not forwarded unless
            // requestPermission registers again.
            _activityEventsBridge.unregisterRequestListener(PERMISSIONS_REQUEST_CODE);

            if (permissions != null)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    Log.i(LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] permissions[%s]=%s", i ,permissions[i]));
                }

                // The handler is called only when both arrays are non-null; if either is null,
                // only an error is logged and the caller never hears back.
                if (grantResults != null)
                {
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        Log.i(LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] grantResults[%s]=%s", i, grantResults[i]));
                    }

                    //query first element, because of we send array with one element to request permission
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // An empty grantResults, which the platform sends when a request is
                        // interrupted, counts as denied, and an empty permissions array is
                        // reported as an empty name. For example, permissions {CAMERA} with
                        // grantResults {PERMISSION_GRANTED} gives (CAMERA, true).
                        if(_handler != null)
                            _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", true);
                    }
                    else
                    {
                        if(_handler != null)
                            _handler.onPermissionRequestResponseReceived(permissions.length > 0 ? permissions[0] : "", false);
                    }
                }
                else
                    Log.e(LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] grantResults array is null!");
            }
            else
                Log.e(LOG_TAG, "[PermissionsManager.onRequestPermissionsResult] permissions array is null!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        //we're made this method because of IActivityRequestEventsListener interface
    }
}
