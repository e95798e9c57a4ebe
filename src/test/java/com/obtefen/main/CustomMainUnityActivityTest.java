/*
 * Drives the game activity under Robolectric and checks each manager it hands out against shadowed
 * system services: permissions, dialogs and toasts, vibration, Play services and store links.
 * Every test starts from start(), which clears the app's static state and builds the activity
 * through to resumed. Callbacks the app makes go to recorder proxies that append to the shared
 * calls list, and most tests end by comparing that list in order. The system's answers are played
 * back through AppTestSupport helpers, which also run the main looper where the app posts its
 * work.
 */
package com.obtefen.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.effects.VibrationController;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.obtefen.nativeui.InfoPopupResultHandler;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.packagesmanager.IPackagesManagerRequestHandler;
import com.obtefen.packagesmanager.PackagesManager;
import com.obtefen.permissionsmanager.IPermissionRequestHandler;
import com.obtefen.permissionsmanager.PermissionsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.obtefen.testsupport.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game activity and the managers the game reaches through its getters. */
@RunWith(RobolectricTestRunner.class)
public class CustomMainUnityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each recorder in a test appends here in call order; JUnit makes a new test instance per
     * method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<CustomMainUnityActivity> controller;
    private CustomMainUnityActivity activity;

    @Before
    public void start() {
        // Cleared before building, so static listeners and the build-options reader's instance
        // left by an earlier test in this sandbox don't reach this activity.
        resetStatics();
        // setup() takes the activity through create, start and resume, so the managers exist
        // before any test body runs.
        controller = build(CustomMainUnityActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startCreatesTheManagers_missingKeyCloses() {
        assertTrue(activity.getLocalNotificationsManager() instanceof LocalNotificationsManager);
        assertTrue(activity.getPermissionsManager() instanceof PermissionsManager);
        assertTrue(activity.getNativeUIManager() instanceof NativeUIManager);
        assertTrue(activity.getVibrationController() instanceof VibrationController);
        assertTrue(activity.getPackagesManager() instanceof PackagesManager);

        // A second activity is built in this test, so the statics the first one set are cleared
        // again; an empty base64PublicKey must make its setup end in System.exit.
        resetStatics();
        assertAppCloses(() -> build(CustomMainUnityActivity.class, "base64PublicKey", "").setup());
    }

    @Test
    public void sendMessageToUnityReachesUnitySendMessage() {
        activity.sendMessageToUnity("GameManager", "OnNativeMessage", "hello");
        // The first line logged under the UnityPlayer tag must read object.method(message), built
        // from the three arguments in that order.
        assertEquals("GameManager.OnNativeMessage(hello)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void bridgeHandsOnResultsAndEvents() {
        // Registered for code 42, the code both the activity-result request and the permission
        // request below use, so both answers must reach this listener.
        activity.registerRequestListener(42, recorder(IActivityRequestEventsListener.class, calls));
        activity.registerListener(recorder(IActivityEventsListener.class, calls));

        activity.startActivityForResult(new Intent(Intent.ACTION_PICK), 42);
        // Delivers RESULT_OK with no data for the pending request; the recorder writes it as
        // onActivityResult(42, -1, null), -1 being RESULT_OK's value.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 42);
        answerPermissionRequest(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Of this whole cycle, only onStop() and onResume() may show up in calls, after the two
        // answers.
        controller.pause().stop().restart().start().resume();

        assertEquals(List.of("onActivityResult(42, -1, null)",
                "onRequestPermissionsResult(42, [android.permission.CAMERA], [0])", "onStop()", "onResume()"), calls);
    }

    @Test
    public void permissionsManagerChecksRequestsAndHandsOnTheAnswer() {
        PermissionsManager permissions = (PermissionsManager) activity.getPermissionsManager();
        permissions.setPermissionRequestHandler(recorder(IPermissionRequestHandler.class, calls));
        // Rationale is set for CAMERA only and only VIBRATE is granted, so CAMERA stays ungranted
        // while still asking for a rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);

        assertTrue(permissions.isPermissionGranted(Manifest.permission.VIBRATE));
        assertFalse(permissions.isPermissionGranted(Manifest.permission.CAMERA));
        assertTrue(permissions.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        // The denial comes back through the activity's request bridge and must reach the handler
        // as the permission name and false.
        permissions.requestPermission(Manifest.permission.CAMERA);
        answerPermissionRequest(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("onPermissionRequestResponseReceived(android.permission.CAMERA, false)"), calls);
        // answered: the next answer needs a new request
        assertFalse(activity.unregisterRequestListener(PermissionsManager.PERMISSIONS_REQUEST_CODE));
    }

    @Test
    public void nativeUIPopupButtonsReachTheHandlerWithTheirIds_toast() {
        NativeUIManager ui = (NativeUIManager) activity.getNativeUIManager();
        InfoPopupResultHandler handler = recorder(InfoPopupResultHandler.class, calls);

        // Each popup's id travels with its button: 5 comes back through the OK handler, 6 through
        // the NO handler on the negative button, and 7 through OK again.
        ui.showInfoPopup("Info", "Text", "OK", 5, handler);
        assertEquals("Info", shadowOf(latestDialog()).getTitle().toString());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        ui.showAskPopup("Ask", "Text", "Yes", "No", 6, handler);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        ui.showAskPopup("Ask", "Text", "Yes", "No", 7, handler);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        ui.showToast("Saved", 0);

        assertEquals(List.of("onOKBtnClickedHandler(5)", "onNOBtnClickedHandler(6)", "onOKBtnClickedHandler(7)"), calls);
        // The last dialog must be closed after its button is clicked, with no extra call from the
        // handler.
        assertFalse(latestDialog().isShowing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationWithDefaultAndGivenAmplitude() {
        VibrationController vibration = (VibrationController) activity.getVibrationController();
        // The shadow of the application's vibrator service records the duration of the last
        // vibration.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        vibration.vibrate(100);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // Only the duration of this second call is checked; the amplitude argument is not
        // asserted.
        vibration.vibrate(250, 128);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void playServicesStatusAndChecks() throws Exception {
        PackagesManager packages = (PackagesManager) activity.getPackagesManager();
        packages.setRequestsHandler(recorder(IPackagesManagerRequestHandler.class, calls));

        // no Play Store: a resolvable error; the dialog's cancel reaches the handler
        assertEquals(9, packages.isGPSAvailable());
        assertEquals("SERVICE_INVALID", packages.getErrorString(9));
        // checkGPS returns false and leaves a dialog showing; cancelling it and running the looper
        // records onCheckGPSDialogCanceled().
        assertFalse(packages.checkGPS());
        latestDialog().cancel();
        idle();
        // With the same error, making Play services available fails: a toast is shown and the
        // failure handler gets the code with its message.
        packages.startCheckingGPSWithMakeGPSAvailable();
        idle();
        assertEquals("Google Play services upgrade required!", ShadowToast.getTextOfLatestToast());

        // Play Store in place, Play services being installed: not resolvable
        installPlayStoreWhilePlayServicesInstall();
        // This time the handler gets onCheckGPSDialogFailure() synchronously, since no looper run
        // follows before the list is compared.
        assertEquals(18, packages.isGPSAvailable());
        assertFalse(packages.checkGPS());

        assertEquals(List.of("onCheckGPSDialogCanceled()",
                "onCheckGPSWithMakeGPSAvailableFailure(9: Error connecting to Google Play services)", "onCheckGPSDialogFailure()"), calls);
    }

    @Test
    public void installedAppsAndStoreLinks() {
        PackagesManager packages = (PackagesManager) activity.getPackagesManager();
        assertTrue(packages.isAppInstalled(app.getPackageName()));
        assertFalse(packages.isAppInstalled("com.example.missing"));

        // With activity checking on, startActivity throws for an intent no app resolves, so each
        // redirect must pick a link that a viewer was added for.
        shadowOf(app).checkActivities(true);
        addAppViewing("https://play.google.com/store/apps/details?id=com.example.game");
        addAppViewing("https://appgallery.huawei.com/#/app/C100");
        addAppViewing("market://details?id=com.example.game");
        // no app takes appmarket: links: the web page
        packages.redirectToHuaweiAppGallery("com.example.game", "C100");
        assertEquals("https://appgallery.huawei.com/#/app/C100", shadowOf(app).getNextStartedActivity().getDataString());
        // Both the https and the market: Play links resolve, and the market: one must be chosen.
        packages.redirectToPlayMarket("com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        // Each redirect must start exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
