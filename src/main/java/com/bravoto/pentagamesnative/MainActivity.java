/*
 * Launch screen that decides whether the game can start at once or must first download its APK
 * expansion (OBB) file. onCreate reads two build options from string resources, decrypts the key
 * string and builds an ObbManager. If expansion files are used but not yet delivered, it checks
 * READ and then WRITE external storage permission, sometimes showing an explanatory popup first,
 * and only then asks ObbManager to download. Download state and progress then arrive through the
 * IDownloaderClient callbacks, which update the text view and progress bar, ask about mobile data,
 * start the game on completion or close the app on failure. Popup button clicks return through the
 * InfoPopupResultHandler methods and are routed by integer popup IDs.
 */
package com.bravoto.pentagamesnative;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtefen.obbmanager.downloader_library.DownloadProgressInfo;
import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;
import com.obtefen.obbmanager.downloader_library.IDownloaderService;
import com.obtefen.obbmanager.downloader_library.IStub;
import com.bravoto.pentagamesnative.nativeUI.InfoPopupResultHandler;
import com.bravoto.pentagamesnative.nativeUI.NativeUIManager;
import com.bravoto.pentagamesnative.obbManager.IDownloaderClientStubHandler;
import com.bravoto.pentagamesnative.obbManager.ObbManager;
import com.bravoto.pentagamesnative.permissionsManager.IPermissionRequestHandler;
import com.bravoto.pentagamesnative.permissionsManager.PermissionsManager;
import com.bravoto.pentagamesnative.utils.Security;

import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity implements
                                 IDownloaderClient,
                                 IDownloaderClientStubHandler,
                                 IPermissionRequestHandler,
                                 InfoPopupResultHandler {
    private static final boolean FORCE_SHOW_PROVIDE_PERMISSIONS_WARNING_POPUPS = true;
    /**
     * Popup IDs 1 to 4 are passed to NativeUIManager when a popup is shown and come back in
     * onOKBtnClickedHandler and onNOBtnClickedHandler, so each must stay distinct.
     */
    private static final int PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 1;
    private static final int PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID = 2;
    private static final int PERMISSION_REJECTED_POPUP_ID = 3;
    private static final int ASK_TO_USE_MOBILE_INTERNET_POPUP_ID = 4;
    /**
     * Looked up by name at runtime with getIdentifier, so the drawable must keep exactly this
     * name.
     */
    private static final String GAME_LOGO_RES_NAME = "game_logo_for_first_activity";
    /**
     * Used both as string resource names in readBuildOptionsFromResources and as keys of the map
     * it returns.
     */
    private static final String USE_APK_EXPANSION_FILES_KEY = "useAPKExpansionFiles";
    private static final String BASE64_PUBLIC_KEY_KEY = "base64PublicKey";

    /**
     * Stays null if onCreate closes the app before reaching the point where it is built, and the
     * permission and download callbacks below dereference it.
     */
    private ObbManager _obbManager = null;
    private PermissionsManager _permissionsManager = null;
    private NativeUIManager _nativeUIManager = null;

    private TextView _obbDownloadingInfoTextView;
    private ProgressBar _obbDownloadingProgressBar;

    /**
     * Set when the mobile-data popup is shown and cleared by either of its buttons, so repeated
     * cellular-permission states show only one popup at a time.
     */
    private boolean _askForMobileInternetPopupIsActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Unity", "[MainActivity.onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Get id for game logo and set it to ImageView
        int gameLogoForFirstActivityID = getResources().getIdentifier(GAME_LOGO_RES_NAME, "drawable", getPackageName());
        Log.i("Unity", "[MainActivity.onCreate] gameLogoForFirstActivityID=" + gameLogoForFirstActivityID);
        ImageView gameLogoIV = findViewById(R.id.gameLogo);
        // If the drawable name is absent, getIdentifier returns 0 and getDrawable throws; the
        // catch only logs it, so the screen simply shows no logo.
        try {
            gameLogoIV.setBackground(getResources().getDrawable(gameLogoForFirstActivityID));
        }
        catch (Exception e) {
            Log.e("Unity", "[MainActivity.onCreate catch] Exception! Msg=" + e.getMessage());
            e.printStackTrace();
        }

        _nativeUIManager = new NativeUIManager(this);

        // The handler set on the next line is how onPermissionRequestResponseReceived later
        // receives results that onRequestPermissionsResult hands to this manager.
        _permissionsManager = new PermissionsManager(this);
        _permissionsManager.setPermissionRequestHandler(this);

        _obbDownloadingInfoTextView = findViewById(R.id.obbDownloadingInfo);
        // createFromAsset throws if the font file is missing from assets, which would stop
        // onCreate at this point.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Akrobat-Bold.otf");
        _obbDownloadingInfoTextView.setTypeface(typeface);

        _obbDownloadingProgressBar = findViewById(R.id.obbDownloadingProgressBar);

        HashMap<String, String> buildOptions = readBuildOptionsFromResources();
        if (buildOptions != null) {
            // Only the exact string "1" enables expansion files; for example "0", "true" or " 1"
            // all count as false.
            boolean useApkExpansionFiles = buildOptions.get(USE_APK_EXPANSION_FILES_KEY).equals("1");
            String base64EncryptedPublicKey = buildOptions.get(BASE64_PUBLIC_KEY_KEY);
            String base64PublicKey = null;
            // A missing or empty key closes the app before any ObbManager exists.
            if(base64EncryptedPublicKey == null || base64EncryptedPublicKey.isEmpty()) {
                Log.e("Unity", "[MainActivity.onCreate] base64EncryptedPublicKey is null or empty!");
                closeApp();
                return;
            }
            try {
                Security security = new Security();
                base64PublicKey = security.decrypt(base64EncryptedPublicKey);
            } catch (Throwable throwable) {
                Log.e("Unity", "[MainActivity.onCreate catch] Throwable! Msg=" + throwable.getMessage());
                throwable.printStackTrace();
                closeApp();
            }
            // This activity is passed three times: as the Activity, and as the implementer of the
            // downloader and stub-handler callbacks, which lets ObbManager report back through
            // onDownloaderClientHasBeenCreated and the download methods below.
            _obbManager = new ObbManager(this, this, this, base64PublicKey);

            // Decision order: no expansion files means start immediately; files already delivered
            // means start immediately; otherwise the READ permission step begins.
            if(useApkExpansionFiles) {
                if(!_obbManager.expansionFilesDelivered()) {
                    Log.i("Unity", "[MainActivity.onCreate] Has no OBB!");
                    if(!_permissionsManager.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Log.i("Unity", "[MainActivity.onCreate] READ_EXTERNAL_STORAGE isn't granted!");

                        Log.i("Unity", "[MainActivity.onCreate] Should show request permission rationale for READ_EXTERNAL_STORAGE!");
                        // Pressing OK on this popup reaches onOKBtnClickedHandler, which requests
                        // the permission; the result then travels through
                        // onRequestPermissionsResult, PermissionsManager and
                        // onPermissionRequestResponseReceived into
                        // onReadExternalStoragePermissionResult.
                        showProvideReadExternalStoragePermissionPopup();
                    }
                    else {
                        Log.i("Unity", "[MainActivity.onCreate] READ_EXTERNAL_STORAGE is already granted!");
                        // Skips the popup and continues the chain as if the user had just granted
                        // READ.
                        onReadExternalStoragePermissionResult(true);
                    }
                }
                else {
                    Log.i("Unity", "[MainActivity.onCreate] Has OBB!");
                    startGame();
                }
            }
            else {
                Log.i("Unity", "[MainActivity.onCreate] Does not need OBB! Isn't split!");
                startGame();
            }
        }
        else {
            Log.e("Unity", "[MainActivity.onCreate] FAILED TO READ BUILD OPTIONS!");
            closeApp();
        }
    }

    /**
     * Builds the map that onCreate reads, with both option values read as strings. If either
     * resource name is absent, getIdentifier yields 0 and getString throws
     * Resources.NotFoundException, so onCreate does not get past the call.
     */
    private HashMap<String, String> readBuildOptionsFromResources() {
        HashMap<String, String> result = new HashMap<>();
        int useAPKExpansionFilesResID = getResources().getIdentifier(USE_APK_EXPANSION_FILES_KEY, "string", getPackageName());
        int base64PublicKeyResID = getResources().getIdentifier(BASE64_PUBLIC_KEY_KEY, "string", getPackageName());
        Log.i("Unity", "[MainActivity.readBuildOptionsFromResources] useAPKExpansionFilesResID=" + useAPKExpansionFilesResID);
        Log.i("Unity", "[MainActivity.readBuildOptionsFromResources] base64PublicKeyResID=" + base64PublicKeyResID);
        Log.i("Unity", "[MainActivity.readBuildOptionsFromResources] useAPKExpansionFilesResID str=" + getString(useAPKExpansionFilesResID));
        Log.i("Unity", "[MainActivity.readBuildOptionsFromResources] base64PublicKeyResID str=" + getString(base64PublicKeyResID));
        result.put(USE_APK_EXPANSION_FILES_KEY, getString(useAPKExpansionFilesResID));
        result.put(BASE64_PUBLIC_KEY_KEY, getString(base64PublicKeyResID));
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Unity", String.format("[MainActivity.onRequestPermissionsResult] requestCode=%s", requestCode));
        _permissionsManager.handlePermissionRequestResponse(requestCode, permissions, grantResults);
    }

    @Override
    public void onOKBtnClickedHandler(int popupID) {
        switch (popupID) {
            case PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID:
                Log.i("Unity","[MainActivity.onOKBtnClickedHandler] " +
                                                          "PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID! " +
                                                        "Request READ_EXTERNAL_STORAGE!");
                _permissionsManager.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID:
                Log.i("Unity","[MainActivity.onOKBtnClickedHandler] " +
                                                          "PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID! " +
                                                        "Request WRITE_EXTERNAL_STORAGE!");
                _permissionsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case PERMISSION_REJECTED_POPUP_ID:
                Log.i("Unity", "[MainActivity.onOKBtnClickedHandler] PERMISSION_REJECTED_POPUP_ID!");
                closeApp();
                break;
            // Clearing the flag first lets a later cellular pause ask again. The two calls after
            // the comment below use _remoteService, which onServiceConnected fills in once the
            // downloader service has connected.
            case ASK_TO_USE_MOBILE_INTERNET_POPUP_ID:
                Log.i("Unity", "[MainActivity.onOKBtnClickedHandler] User confirmed mobile internet usage!");
                _askForMobileInternetPopupIsActive = false;
                // Allow downloading over cellular
                _remoteService.setDownloadFlags(1);
                _remoteService.requestContinueDownload();
                break;
            default:Log.e("Unity", String.format("[MainActivity.onOKBtnClickedHandler] Unknown popupID=%s!", popupID));
                break;
        }
    }

    @Override
    public void onNOBtnClickedHandler(int popupID) {
        Log.e("Unity", String.format("[MainActivity.onNOBtnClickedHandler] popupID=%s!", popupID));

        switch (popupID) {
            case ASK_TO_USE_MOBILE_INTERNET_POPUP_ID:
                Log.i("Unity", String.format("[MainActivity.onNOBtnClickedHandler] " +
                                                                "User has rejected mobile internet usage, " +
                                                                    "so we will wait for WI-FI! " +
                                                                        "popupID=%s!",
                                                                            popupID));
                // The download stays paused; because the flag is cleared, the next
                // cellular-permission state from the downloader shows the popup again.
                _askForMobileInternetPopupIsActive = false;
                break;
            default: Log.e("Unity", String.format("[MainActivity.onNOBtnClickedHandler] Unknown popupID=%s!", popupID));
                break;
        }
    }

    @Override
    public void onPermissionRequestResponseReceived(String permission, boolean isGranted) {
        if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("Unity", String.format("[MainActivity." +
                                                            "onPermissionRequestResponseReceived] " +
                                                                "permission=%s, result=%s!",
                                                                    permission, isGranted));
            onReadExternalStoragePermissionResult(isGranted);
        }
        else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i("Unity", String.format("[MainActivity." +
                                                            "onPermissionRequestResponseReceived] " +
                                                                "permission=%s, result=%s!",
                                                                    permission, isGranted));
            onWriteExternalStoragePermissionResult(isGranted);
        }
        else {
            Log.e("Unity", String.format("[MainActivity." +
                                                            "onPermissionRequestResponseReceived] " +
                                                                "Unknown permission=%s, result=%s!",
                                                                    permission, isGranted));
        }
    }

    /**
     * Second step of the chain. It checks again whether the files are now present, so a delivered
     * OBB starts the game without asking for WRITE. Unlike the READ step, the WRITE popup appears
     * only when the system reports that a rationale should be shown; otherwise the permission is
     * requested directly. A denial at this step shows the rejected popup, whose OK button closes
     * the app.
     */
    private void onReadExternalStoragePermissionResult(boolean isGranted) {
        if(isGranted) {
            Log.i("Unity", String.format("[MainActivity." +
                                                                "onReadExternalStoragePermissionResult] " +
                                                                    "isGranted=%s!",
                                                                        isGranted));

            if(!_obbManager.expansionFilesDelivered()) {
                Log.i("Unity", "[MainActivity.onReadExternalStoragePermissionResult] Has no OBB!");
                if(!_permissionsManager.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i("Unity",
                            "[MainActivity.onReadExternalStoragePermissionResult] " +
                                                                    "WRITE_EXTERNAL_STORAGE isn't granted!");
                    if(_permissionsManager.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.i("Unity",
                                "[MainActivity.onReadExternalStoragePermissionResult] " +
                                                        "Should show request permission rationale for WRITE_EXTERNAL_STORAGE!");
                        showProvideWriteExternalStoragePermissionPopup();
                    }
                    else {
                        Log.i("Unity",
                                "[MainActivity.onReadExternalStoragePermissionResult] " +
                                                                    "Request WRITE_EXTERNAL_STORAGE!");
                        _permissionsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                else {
                    Log.i("Unity",
                            "[MainActivity.onReadExternalStoragePermissionResult] " +
                                                            "WRITE_EXTERNAL_STORAGE is already granted!");
                    onWriteExternalStoragePermissionResult(true);
                }
            }
            else {
                Log.i("Unity", "[MainActivity.onReadExternalStoragePermissionResult] Has OBB!");
                startGame();
            }
        }
        else {
            Log.e("Unity",
                    "[MainActivity.onReadExternalStoragePermissionResult] " +
                                                            "Permission has been rejected! Close the app!");
            showPermissionRejectedPopup();
        }
    }

    /**
     * Last permission step: a grant starts the download attempt and a denial leads to the same
     * rejected popup as the READ step.
     */
    private void onWriteExternalStoragePermissionResult(boolean isGranted) {
        if(isGranted) {
            Log.i("Unity", String.format("[MainActivity." +
                                                                "onWriteExternalStoragePermissionResult] " +
                                                                    "isGranted=%s! Try to download OBB!",
                                                                        isGranted));
            // If any state other than NO_DOWNLOAD_REQUIRED comes back, nothing more happens here.
            // The flow then continues in onDownloadStateChanged, which starts the game on
            // STATE_COMPLETED or closes the app on failure.
            int state = _obbManager.tryDownloadOBB();
            Log.i("Unity",   String.format("[MainActivity." +
                                                                "onWriteExternalStoragePermissionResult] " +
                                                                    "state=%s!",
                                                                        state));
            if(state == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.i("Unity", "[MainActivity.onWriteExternalStoragePermissionResult] NO_DOWNLOAD_REQUIRED! Start game!");
                startGame();
            }
        }
        else {
            Log.e("Unity",
                    "[MainActivity.onWriteExternalStoragePermissionResult] " +
                                                            "Permission has been rejected! Close the app!");
            showPermissionRejectedPopup();
        }
    }

    /**
     * Each show method reads its title and message from string resources, uses a fixed "OK" label,
     * and passes this activity as the result handler so that the click returns to
     * onOKBtnClickedHandler with the given ID.
     */
    private void showProvideReadExternalStoragePermissionPopup() {
        Log.i("Unity", "[MainActivity.showProvideReadExternalStoragePermissionPopup]");
        String infoTitle = getString(R.string.ErrorsInfoTitles_READ_EXTERNAL_STORAGE);
        String infoMessage = getString(R.string.ErrorsInfoDescr_READ_EXTERNAL_STORAGE);
        String btnName = "OK";
        _nativeUIManager.showInfoPopup(infoTitle, infoMessage, btnName, PROVIDE_READ_EXTERNAL_STORAGE_PERMISSION_POPUP_ID, this);
    }

    private void showProvideWriteExternalStoragePermissionPopup() {
        Log.i("Unity", "[MainActivity.showProvideWriteExternalStoragePermissionPopup]");

        String infoTitle = getString(R.string.ErrorsInfoTitles_WRITE_EXTERNAL_STORAGE);
        String infoMessage = getString(R.string.ErrorsInfoDescr_WRITE_EXTERNAL_STORAGE);
        String btnName = "OK";
        _nativeUIManager.showInfoPopup(infoTitle, infoMessage, btnName, PROVIDE_WRITE_EXTERNAL_STORAGE_PERMISSION_POPUP_ID, this);
    }

    private void showPermissionRejectedPopup() {
        Log.i("Unity", "[MainActivity.showPermissionRejectedPopup]");

        String infoTitle = getString(R.string.ErrorsInfoTitles_USER_REJECTED_OBB_PERMISSIONS);
        String infoMessage = getString(R.string.ErrorsInfoDescr_USER_REJECTED_OBB_PERMISSIONS);
        String btnName = "OK";
        _nativeUIManager.showInfoPopup(infoTitle, infoMessage, btnName, PERMISSION_REJECTED_POPUP_ID, this);
    }

    private void askUserIfWeCanUseMobileInternetForOBBDownloading() {
        // Guard against stacking popups when the downloader reports a cellular-permission pause
        // more than once.
        if(_askForMobileInternetPopupIsActive) {
            return;
        }

        Log.i("Unity", "[MainActivity.askUserIfWeCanUseMobileInternetForOBBDownloading]");
        String title = getString(R.string.ErrorsInfoTitles_USE_MOBILE_INTERNET_FOR_DOWNLOADING);
        String descr = getString(R.string.ErrorsInfoDescr_USE_MOBILE_INTERNET_FOR_DOWNLOADING);
        String btnYes = getString(R.string.btnYes);
        String btnNo = getString(R.string.btnNo);
        // Unlike the info popups, this one has YES and NO buttons, handled by
        // onOKBtnClickedHandler and onNOBtnClickedHandler respectively.
        _nativeUIManager.showAskPopup(title, descr, btnYes, btnNo, ASK_TO_USE_MOBILE_INTERNET_POPUP_ID, this);
        _askForMobileInternetPopupIsActive = true;
    }

    /**
     * Connecting in onResume and disconnecting in onStop ties the link to the download service to
     * the screen being visible; the stub is null until ObbManager reports it through
     * onDownloaderClientHasBeenCreated.
     */
    protected void onResume() {
        Log.i("Unity", "[MainActivity.onResume]");
        if (null != _downloaderClientStub) {
            _downloaderClientStub.connect(this);
        }
        super.onResume();
    }

    protected void onStop() {
        Log.i("Unity", "[MainActivity.onStop]");
        if (null != _downloaderClientStub) {
            _downloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Client-side stub handed over by ObbManager; it supplies the messenger that the download
     * service uses to call back into this activity.
     */
    private IStub _downloaderClientStub;
    @Override
    public void onDownloaderClientHasBeenCreated(IStub stub) {
        Log.i("Unity", "[MainActivity.onDownloaderClientHasBeenCreated]");
        _downloaderClientStub = stub;
    }

    private IDownloaderService _remoteService;
    /**
     * Called once the stub has connected to the download service. The stub must already be set,
     * since connect is only called on a non-null stub; handing its messenger to the service is
     * what routes state and progress updates to the two methods below.
     */
    public void onServiceConnected(Messenger m) {
        Log.i("Unity", "[MainActivity.onServiceConnected]");
        _remoteService = DownloaderServiceMarshaller.CreateProxy(
                m);
        _remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i("Unity", "[MainActivity.onDownloadStateChanged] newState=" + newState);
        switch (newState) {
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_NETWORK_UNAVAILABLE newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_NETWORK_UNAVAILABLE", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_BY_REQUEST newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_BY_REQUEST", Toast.LENGTH_SHORT);
                return;
            // This state and STATE_PAUSED_NEED_CELLULAR_PERMISSION both lead to the mobile-data
            // question; a YES answer sets the download flags and resumes.
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION newState=%s", newState));
                askUserIfWeCanUseMobileInternetForOBBDownloading();
                return;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_WIFI_DISABLED newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_WIFI_DISABLED", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_NEED_WIFI newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_NEED_WIFI", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_NETWORK_SETUP_FAILURE newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_NETWORK_SETUP_FAILURE", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_NEED_CELLULAR_PERMISSION newState=%s", newState));
                askUserIfWeCanUseMobileInternetForOBBDownloading();
                return;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_ROAMING newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_ROAMING", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log.w("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] PAUSED! STATE_PAUSED_SDCARD_UNAVAILABLE newState=%s", newState));
                _nativeUIManager.showToast("PAUSED_SDCARD_UNAVAILABLE", Toast.LENGTH_SHORT);
                return;
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                Log.e("Unity",
                        String.format("[MainActivity.onDownloadStateChanged] FAILED! newState=%s", newState));
                _nativeUIManager.showToast(String.format("Failed with error code '%s'", newState), Toast.LENGTH_SHORT);
                // The app closes once the short toast (2 s) has been seen.
                new Handler(Looper.getMainLooper()).postDelayed(this::closeApp, 2000);
                return;

            case IDownloaderClient.STATE_COMPLETED:
                Log.i("Unity", "[MainActivity.onDownloadStateChanged] STATE_COMPLETED! newState=" + newState);
                startGame();
                return;

            default:
                return;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The text converts the byte counts to megabytes, the progress bar to kilobytes (bytes
        // would pass an int's range past 2 GB).
        Log.i("Unity", String.format("[MainActivity.onDownloadProgress] " +
                "Progress=%s/%s, Speed=%s, TimeRemaining=%s",
                progress.mOverallProgress,
                progress.mOverallTotal,
                progress.mCurrentSpeed,
                progress.mTimeRemaining));

        String progressString = String.format(Locale.US,"%.1f/%.1f mb (%.1f mb/sec)",
                progress.mOverallProgress/1024.0f/1024.0f,
                progress.mOverallTotal/1024.0f/1024.0f,
                progress.mCurrentSpeed/1024.0f);
        _obbDownloadingInfoTextView.setText(progressString);
        _obbDownloadingProgressBar.setMax((int)(progress.mOverallTotal / 1024));
        _obbDownloadingProgressBar.setProgress((int)(progress.mOverallProgress / 1024));
    }

    /**
     * Leads to the game screen; finish() takes this launch screen off the back stack, so Back in
     * the game does not return here.
     */
    private void startGame() {
        Log.i("Unity", "[MainActivity.startGame]");
        Intent intent = new Intent(this, PentaGamesNativeActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Sends the task to the background and then ends the whole process, including any game state
     * in it.
     */
    private void closeApp() {
        Log.i("Unity", "[MainActivity.closeApp]");
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
