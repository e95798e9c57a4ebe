/*
 * Wraps Google Play services availability checks and Play Store helpers for one activity. Results
 * are sent to an optional IPackagesManagerRequestHandler set through setRequestsHandler, and each
 * callback is skipped while it is null. checkGPS answers synchronously and shows Google's
 * resolution dialog for fixable errors. startCheckingGPSWithMakeGPSAvailable posts the upgrade
 * request to the main thread and reports later through the handler. The remaining helpers query
 * the package manager or open a store listing, falling back to the web page.
 */
package com.bravoto.pentagamesnative.packagesManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bravoto.pentagamesnative.utils.Utils;

public class PackagesManager {
    private final Activity _activity;
    /**
     * Not final and may stay null; every callback site checks it before calling.
     */
    private IPackagesManagerRequestHandler _handler;

    public PackagesManager(Activity activity) {
        _activity = activity;
    }

    public void setRequestsHandler(IPackagesManagerRequestHandler handler) {
        _handler = handler;
    }

    /**
     * Request code passed to the error dialog for its resolution activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns the raw ConnectionResult code; getErrorString turns such a code into readable text.
     */
    public int isGPSAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(_activity);
    }

    public final String getErrorString(int errorCode) {
        return GoogleApiAvailability.getInstance().getErrorString(errorCode);
    }

    public void startCheckingGPSWithMakeGPSAvailable() {
        // Posted to the main looper so the request runs on the UI thread whichever thread calls
        // this.
        Handler mainHandler = new Handler(_activity.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                checkGPSWithMakeGPSAvailable();
            }
        });
    }
    private void checkGPSWithMakeGPSAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        // Success fires once Play services become available; the failure listener is scoped to the
        // activity, so it is removed when the activity stops.
        googleAPI.makeGooglePlayServicesAvailable(_activity).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (_handler != null)
                    _handler.onCheckGPSWithMakeGPSAvailableSuccess();
            }
        }).addOnFailureListener(_activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Toast.makeText(_activity, "Google Play services upgrade required!", Toast.LENGTH_SHORT).show();
                if (_handler != null)
                    _handler.onCheckGPSWithMakeGPSAvailableFailure(e.getMessage());
            }
        });
    }

    public boolean checkGPS() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(_activity);
        // For example, SERVICE_VERSION_UPDATE_REQUIRED is user-resolvable, so a dialog is shown
        // and false returned at once; the handler only hears a cancel, not a later fix.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(_activity, result, PLAY_SERVICES_RESOLUTION_REQUEST,
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (_handler != null)
                            _handler.onCheckGPSDialogCanceled();
                    }
                });
                dialog.show();
            } else {
                // Errors the user cannot resolve fire the failure callback right away.
                if (_handler != null)
                    _handler.onCheckGPSDialogFailure();
            }
            return false;
        }

        if (_handler != null)
            _handler.onCheckGPSDialogSuccess();
        return true;
    }

    public boolean isAppInstalled(String appPackageName) {
        PackageManager pm = _activity.getPackageManager();
        try {
            // A NameNotFoundException means the package is not installed; it is logged and false
            // is returned.
            pm.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logE("[PackagesManager.isAppInstalled(String)] Exception! appPackageName=%s, Message=%s", appPackageName, e.getMessage());
        }
        return false;
    }
    public void redirectToPlayMarket(String appPackageName) {
        try {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Utils.logE("[PackagesManager.redirectToPlayMarket(String)] Exception! appPackageName=%s, Message=%s", appPackageName, anfe.getMessage());
            // This browser fallback is not wrapped, so an ActivityNotFoundException here reaches
            // the caller.
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
