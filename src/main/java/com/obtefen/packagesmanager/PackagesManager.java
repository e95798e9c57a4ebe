/*
 * Wraps an Activity to check and repair Google Play services availability, test whether another
 * app package is installed, and open an app's store page. Check results go to an optional
 * IPackagesManagerRequestHandler given through setRequestsHandler. Every callback is skipped while
 * no handler is set, so the handler should be set before a check starts.
 * startCheckingGPSWithMakeGPSAvailable reports later through task listeners. checkGPS returns at
 * once and reports either immediately or later from the error dialog's cancel listener. Both store
 * redirects try an app-store URI scheme first and fall back to a web URL.
 */
package com.obtefen.packagesmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

public class PackagesManager
{
    public final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Receives check outcomes; it is null until setRequestsHandler is called, and every callback
     * site tests for null.
     */
    private IPackagesManagerRequestHandler _handler;

    final private Activity _activity;

    /**
     * Request code passed to the resolution dialog; the result of the activity it launches returns
     * to the host activity under this code, not to this class.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public PackagesManager(Activity thisActivity)
    {
        _activity = thisActivity;
    }

    public void setRequestsHandler(IPackagesManagerRequestHandler handler)
    {
        _handler = handler;
    }

    /**
     * Returns the raw ConnectionResult code, such as ConnectionResult.SUCCESS; getErrorString
     * turns a non-success code into readable text.
     */
    public int isGPSAvailable()
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_activity);
    }

    /*
        returns a string corresponding to the check gps status
         */
    public final String getErrorString(int status)
    {
        return GoogleApiAvailability.getInstance().getErrorString(status);
    }

    public void startCheckingGPSWithMakeGPSAvailable()
    {
        // Posting to the main looper runs the check on the UI thread whatever thread calls this;
        // the method returns before the check runs.
        Handler handler = new Handler(_activity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkGPSWithMakeGPSAvailable();
            }
        });
    }

    private void checkGPSWithMakeGPSAvailable()
    {
        // The task completes once Play services are usable, possibly after the user acts on a
        // system prompt, or it fails; exactly one of the two listeners below then fires.
        Task<Void> task = GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(_activity);
        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if(_handler != null)
                            _handler.onCheckGPSWithMakeGPSAvailableSuccess();
                    }
                }).addOnFailureListener(_activity, // Reference to an Activity.
                new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // This failure listener is bound to the activity, so it is dropped when
                        // the activity stops. On failure the user sees a toast and the handler
                        // gets the exception message, which may be null.
                        e.printStackTrace();
                        Toast.makeText(_activity, "Google Play services upgrade required!", Toast.LENGTH_SHORT).show();
                        if(_handler != null)
                            _handler.onCheckGPSWithMakeGPSAvailableFailure(e.getMessage());
                    }
                });
    }

    /**
     * Returns true only when Play services are ready. On a user-resolvable error it shows the
     * error dialog and returns false without waiting. On any other error it reports failure and
     * returns false.
     */
    public boolean checkGPS()
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        //UpdateToPlayServices: Check whether Google Play services is available
        int status = googleApiAvailability.isGooglePlayServicesAvailable(_activity);

        if (status == ConnectionResult.SUCCESS) //UpdateToPlayServices: google play services is available
        {
            if(_handler != null)
                _handler.onCheckGPSDialogSuccess();

            return true;
        }
        else if(googleApiAvailability.isUserResolvableError(status)) //UpdateToPlayServices: google play services is't available. if user can resolve this error
        {
            // Only cancellation of this dialog reaches the handler; a successful resolution is not
            // reported by this class.
            final Dialog dialog = googleApiAvailability.getErrorDialog(_activity, status, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if(_handler != null)
                        _handler.onCheckGPSDialogCanceled();
                }
            });

            dialog.show();
        }
        else//UpdateToPlayServices: google play services is't available. if user can't resolve this error
        {
            if(_handler != null)
                _handler.onCheckGPSDialogFailure();
        }

        return false;
    }

    public boolean isAppInstalled(String appPackageName)
    {
        boolean isInstalled;

        PackageManager pm = _activity.getPackageManager();

        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means the package exists; the returned info itself is unused.
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);

            isInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.isAppInstalled(String)] Exception! appPackageName=%s, Message=%s", appPackageName, e.getMessage()));

            isInstalled = false;
        }

        return isInstalled;
    }

    public void redirectToPlayMarket(String appPackageName)
    {
        try
        {
            // If no app handles the market scheme, the catch opens the store's web page instead;
            // an ActivityNotFoundException from that second call is not caught and reaches the
            // caller.
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.redirectToPlayMarket] Exception! appPackageName=%s, Message=%s", appPackageName, anfe.getMessage()));

            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void redirectToHuaweiAppGallery(String appPackageName, String appID)
    {
        try
        {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            Log.e(LOG_TAG, String.format("[PackagesManager.redirectToHuaweiAppGallery] Exception! appPackageName=%s, appID=%s, Message=%s", appPackageName, appID, anfe.getMessage()));

            // The web fallback is addressed by appID rather than by the package name used in the
            // first attempt, so callers must supply both; a failure here propagates uncaught.
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appgallery.huawei.com/#/app/" + appID)));
        }
    }
}
