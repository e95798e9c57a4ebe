/*
 * Decides at launch whether the game can start or must first get its main expansion file, then
 * carries that through to startGame or closeApp on the controller.
 * checkAndRequestNeededPermissions starts a chain: READ permission, a second look for the file,
 * WRITE permission, then tryDownloadOBB. Popups sit between these steps, and their button
 * callbacks re-enter the chain by popup ID. Once a download starts, a client stub connects to the
 * downloader service on each resume and disconnects on stop, and the service reports back through
 * onDownloadStateChanged and onDownloadProgress. initView must run before any progress arrives,
 * and dispose unregisters from the activity bridge.
 */
package com.obtefen.obbmanager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.nativeui.InfoPopupResultHandler;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.obbmanager.downloader_library.DownloadProgressInfo;
import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.Helpers;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;
import com.obtefen.obbmanager.downloader_library.IDownloaderService;
import com.obtefen.obbmanager.downloader_library.IStub;
import com.obtefen.permissionsmanager.IPermissionRequestHandler;
import com.obtefen.permissionsmanager.PermissionsManager;

import java.util.Locale;

/**
 * Starts the game at once when the main expansion (OBB) file of this version is not needed or in
 * place; else asks for the storage permissions, downloads the file and shows its progress, then
 * starts the game or closes the app through the IGameStartCloseController.
 */
public class ObbManager implements IDownloaderClient, IPermissionRequestHandler, InfoPopupResultHandler, IActivityEventsListener {
    public static final String LOG_TAG = "EdkonNativePlugin";

    // Popup IDs route the button callbacks, so each value must stay distinct.
    private static final int PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 1;
    private static final int PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 2;
    private static final int PERMISSION_REJECTED_POPUP_ID = 3;
    private static final int ASK_TO_USE_MOBILE_INTERNET_POPUP_ID = 4;

    private static final String GAME_LOGO_RES_NAME = "game_logo_for_first_activity";

    // Static so CustomDownloaderService, which has no ObbManager instance, can read it.
    private static String base64PublicKey;

    /**
     * Returns the key of the most recently built ObbManager, since each constructor overwrites the
     * static field; it is null until one is built.
     */
    static String getBase64PublicKey() {
        return base64PublicKey;
    }

    static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private final Activity _activity;
    private final IActivityEventsBridge _bridge;
    private final IGameStartCloseController _controller;
    private final PermissionsManager _permissionsManager;
    private final NativeUIManager _nativeUIManager;
    // The main expansion file of this APK's version code (version 0 when the lookup fails).
    private final String _mainObbFileName;

    private TextView _obbDownloadingInfoTextView;
    private ProgressBar _obbDownloadingProgressBar;

    private IStub _downloaderClientStub;
    private IDownloaderService _remoteService;
    private boolean _askForMobileInternetPopupIsActive = false;

    /**
     * Registers with the bridge as its last step, so resume and stop events reach this object
     * until dispose is called; each new instance also replaces the shared key.
     */
    public ObbManager(Activity activity, IActivityEventsBridge bridge, IGameStartCloseController controller, String decryptedPublicKey) {
        base64PublicKey = decryptedPublicKey;

        _activity = activity;
        _bridge = bridge;
        _controller = controller;

        int versionCode = 0;
        try {
            versionCode = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every later existence check and start decision uses this one name, built from the
        // version code found above.
        _mainObbFileName = Helpers.getExpansionAPKFileName(_activity, true, versionCode);

        _permissionsManager = new PermissionsManager(_activity, _bridge);
        _permissionsManager.setPermissionRequestHandler(this);
        _nativeUIManager = new NativeUIManager(_activity);

        _bridge.registerListener(this);
    }

    /**
     * Takes layout view IDs, while the logo is found by its drawable resource name; a missing logo
     * only logs, because getIdentifier then gives 0 and the failing getDrawable is caught. The
     * text view and bar fields set here must exist before onDownloadProgress runs, which writes to
     * both directly.
     */
    public void initView(int gameLogoId, int infoTextId, int progressBarId) {
        int gameLogoResId = _activity.getResources().getIdentifier(GAME_LOGO_RES_NAME, "drawable", _activity.getPackageName());
        ImageView gameLogo = _activity.findViewById(gameLogoId);
        try {
            gameLogo.setBackground(_activity.getResources().getDrawable(gameLogoResId));
        } catch (Exception e) {
            Log.e(LOG_TAG, "[ObbManager.initView] No game logo! Msg=" + e.getMessage());
        }

        _obbDownloadingInfoTextView = _activity.findViewById(infoTextId);
        _obbDownloadingInfoTextView.setTypeface(Typeface.createFromAsset(_activity.getAssets(), "fonts/Akrobat-Bold.otf"));
        _obbDownloadingProgressBar = _activity.findViewById(progressBarId);
    }

    /**
     * For example, useApkExpansionFiles false starts the game at once with no permission checks,
     * even when no file exists; otherwise a file already in place also starts it, and only then do
     * the permission steps begin.
     */
    public void checkAndRequestNeededPermissions(boolean useApkExpansionFiles) {
        if (!useApkExpansionFiles || expansionFilesDelivered()) {
            Log.i(LOG_TAG, "[ObbManager.checkAndRequestNeededPermissions] No OBB needed, or it is in place!");
            _controller.startGame();
        } else if (!_permissionsManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // READ always gets its explanation popup first; its OK makes the request.
            showPopup("READ_EXTERNAL_STORAGE", PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID);
        } else {
            // An already granted READ skips both the popup and the request and runs the same step
            // a granted answer would.
            onReadExternalStoragePermissionResult(true);
        }
    }

    /**
     * The stub exists only after tryDownloadOBB asked for a download, so without one only the
     * listener is removed.
     */
    public void dispose() {
        _bridge.unregisterListener(this);
        if (_downloaderClientStub != null)
            _downloaderClientStub.disconnect(_activity);
    }

    /**
     * Looks only for the main file name built in the constructor.
     */
    private boolean expansionFilesDelivered() {
        return Helpers.doesFileExist(_activity, _mainObbFileName, 0L, false);
    }

    /**
     * Looks a string resource up by name at run time; the name has to exist among the app's string
     * resources, since an unknown name gives identifier 0.
     */
    private String getString(String name) {
        return _activity.getString(_activity.getResources().getIdentifier(name, "string", _activity.getPackageName()));
    }

    /**
     * Title and text come from two resources named after errorName, e.g. "WRITE_EXTERNAL_STORAGE"
     * reads ErrorsInfoTitles_WRITE_EXTERNAL_STORAGE and ErrorsInfoDescr_WRITE_EXTERNAL_STORAGE;
     * the button text is always "OK", and the ID decides what its click does.
     */
    private void showPopup(String errorName, int popupID) {
        _nativeUIManager.showInfoPopup(getString("ErrorsInfoTitles_" + errorName), getString("ErrorsInfoDescr_" + errorName), "OK", popupID, this);
    }

    // IPermissionRequestHandler: a granted READ leads to the WRITE check, a granted WRITE to the download.
    @Override
    public void onPermissionRequestResponseReceived(String permission, boolean isGranted) {
        Log.i(LOG_TAG, String.format("[ObbManager.onPermissionRequestResponseReceived] permission=%s, result=%s", permission, isGranted));
        // Answers for any other permission are logged and dropped.
        if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
            onReadExternalStoragePermissionResult(isGranted);
        else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            onWriteExternalStoragePermissionResult(isGranted);
    }

    /**
     * Order matters: a refusal shows the popup whose OK closes the app, and with READ granted, a
     * file already in place starts the game before WRITE is ever asked. After that, a granted
     * WRITE goes straight to the download, a WRITE that needs explaining gets its popup first, and
     * any other case requests WRITE at once.
     */
    private void onReadExternalStoragePermissionResult(boolean isGranted) {
        if (!isGranted) {
            showPopup("USER_REJECTED_OBB_PERMISSIONS", PERMISSION_REJECTED_POPUP_ID);
        } else if (expansionFilesDelivered()) {
            _controller.startGame();
        } else if (_permissionsManager.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            onWriteExternalStoragePermissionResult(true);
        } else if (_permissionsManager.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPopup("WRITE_EXTERNAL_STORAGE", PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID);
        } else {
            _permissionsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void onWriteExternalStoragePermissionResult(boolean isGranted) {
        // A refused WRITE ends the same way as a refused READ.
        if (!isGranted) {
            showPopup("USER_REJECTED_OBB_PERMISSIONS", PERMISSION_REJECTED_POPUP_ID);
        } else if (tryDownloadOBB() == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            _controller.startGame();
        }
        // Else the flow goes on in onDownloadStateChanged.
    }

    /**
     * Returns the starter's result, or DOWNLOAD_REQUIRED when the package lookup throws, so a
     * failed start still creates the stub and waits for the service. Any result other than
     * NO_DOWNLOAD_REQUIRED leaves a stub that onResume and onStop keep connecting and
     * disconnecting.
     */
    private int tryDownloadOBB() {
        // The download notification opens this activity again.
        Intent notifierIntent = new Intent(_activity, _activity.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(_activity, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int startResult = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(_activity, pendingIntent, CustomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "[ObbManager.tryDownloadOBB] EXCEPTION! Message=" + e.getMessage());
        }
        Log.i(LOG_TAG, "[ObbManager.tryDownloadOBB] Download service starting result is " + startResult);
        // The stub connects on the activity's next resume (Android resumes it after a permission answer).
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
            _downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);
        return startResult;
    }

    // InfoPopupResultHandler
    @Override
    public void onOKBtnClickedHandler(int popupID) {
        // Each OK carries on the flow its popup stood for. The two permission popups make the
        // request whose answer comes back through onPermissionRequestResponseReceived, and the
        // rejection popup has only this button, so every refusal ends in closeApp.
        switch (popupID) {
            case PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID:
                _permissionsManager.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID:
                _permissionsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case PERMISSION_REJECTED_POPUP_ID:
                _controller.closeApp();
                break;
            case ASK_TO_USE_MOBILE_INTERNET_POPUP_ID:
                // Cleared before resuming, so a later cellular pause can show the ask popup again.
                _askForMobileInternetPopupIsActive = false;
                // Allow downloading over cellular, then resume with that flag.
                _remoteService.setDownloadFlags(1);
                _remoteService.requestContinueDownload();
                break;
        }
    }

    @Override
    public void onNOBtnClickedHandler(int popupID) {
        // Declining waits for Wi-Fi: the download stays paused, and the next such pause asks again.
        if (popupID == ASK_TO_USE_MOBILE_INTERNET_POPUP_ID)
            _askForMobileInternetPopupIsActive = false;
    }

    // IActivityEventsListener: updates flow only while the activity is visible.
    @Override
    public void onResume() {
        // Only a download start creates the stub, so resumes before that do nothing here.
        if (_downloaderClientStub != null)
            _downloaderClientStub.connect(_activity);
    }

    @Override
    public void onStop() {
        if (_downloaderClientStub != null)
            _downloaderClientStub.disconnect(_activity);
    }

    // IDownloaderClient
    @Override
    public void onServiceConnected(Messenger m) {
        // Runs once the stub has connected, so the stub is set. The proxy sends commands to the
        // service, and handing it the stub's messenger makes the service send its state and
        // progress calls back to this object.
        _remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        _remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i(LOG_TAG, "[ObbManager.onDownloadStateChanged] newState=" + newState);
        // Pause states show a toast with the state's own name, not a string resource, and leave
        // the service to resume; the two cellular pauses ask the user instead. Failures show the
        // numeric state and close the app, completion starts the game, and any state not listed
        // here is only logged.
        switch (newState) {
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
                _nativeUIManager.showToast("PAUSED_NETWORK_UNAVAILABLE", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_BY_REQUEST:
                _nativeUIManager.showToast("PAUSED_BY_REQUEST", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_WIFI_DISABLED:
                _nativeUIManager.showToast("PAUSED_WIFI_DISABLED", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_NEED_WIFI:
                _nativeUIManager.showToast("PAUSED_NEED_WIFI", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                _nativeUIManager.showToast("PAUSED_NETWORK_SETUP_FAILURE", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_ROAMING:
                _nativeUIManager.showToast("PAUSED_ROAMING", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                _nativeUIManager.showToast("PAUSED_SDCARD_UNAVAILABLE", Toast.LENGTH_SHORT);
                return;
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                askUserIfWeCanUseMobileInternetForOBBDownloading();
                return;
            case STATE_FAILED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED_SDCARD_FULL:
                _nativeUIManager.showToast(String.format("Failed with error code '%s'", newState), Toast.LENGTH_SHORT);
                // The app closes once the short toast (2 s) has been seen.
                new Handler(Looper.getMainLooper()).postDelayed(_controller::closeApp, 2000);
                return;
            case STATE_COMPLETED:
                _controller.startGame();
        }
    }

    private void askUserIfWeCanUseMobileInternetForOBBDownloading() {
        // Both cellular pauses may come, more than once: at most one ask popup is on screen.
        if (_askForMobileInternetPopupIsActive)
            return;
        _nativeUIManager.showAskPopup(getString("ErrorsInfoTitles_USE_MOBILE_INTERNET_FOR_DOWNLOADING"),
                getString("ErrorsInfoDescr_USE_MOBILE_INTERNET_FOR_DOWNLOADING"), getString("btnYes"), getString("btnNo"),
                ASK_TO_USE_MOBILE_INTERNET_POPUP_ID, this);
        // Set only after the popup is shown and cleared only by its two buttons, so while it is
        // open every further cellular pause returns early.
        _askForMobileInternetPopupIsActive = true;
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Progress and total in mb (divided by 1024 twice), speed divided once: 52428800 of
        // 104857600 at speed 2560 shows "50.0/100.0 mb (2.5 mb/sec)".
        _obbDownloadingInfoTextView.setText(String.format(Locale.US, "%.1f/%.1f mb (%.1f mb/sec)",
                progress.mOverallProgress / 1024.0f / 1024.0f,
                progress.mOverallTotal / 1024.0f / 1024.0f,
                progress.mCurrentSpeed / 1024.0f));
        // The bar counts kilobytes: bytes would pass an int's range past 2 GB.
        _obbDownloadingProgressBar.setMax((int) (progress.mOverallTotal / 1024));
        // The max is set first, since a ProgressBar clamps progress to its current max: with the
        // default max of 100, a progress of 51200 KB set before the max would show as 100.
        _obbDownloadingProgressBar.setProgress((int) (progress.mOverallProgress / 1024));
    }
}
