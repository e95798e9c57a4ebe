/*
 * Builds PentaGamesNativeActivity anew before each test and checks the managers it exposes through
 * Robolectric's shadows of the system services. Handlers are recorders that add each callback to
 * calls as text such as "onOKBtnClickedHandler(5)", so each test asserts which callbacks came and
 * in what order. The casts after the getters rest on the instanceof checks in the first test.
 */
package com.bravoto.pentagamesnative;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import com.bravoto.pentagamesnative.nativeUI.InfoPopupResultHandler;
import com.bravoto.pentagamesnative.nativeUI.NativeUIManager;
import com.bravoto.pentagamesnative.packagesManager.IPackagesManagerRequestHandler;
import com.bravoto.pentagamesnative.packagesManager.PackagesManager;
import com.bravoto.pentagamesnative.permissionsManager.IPermissionRequestHandler;
import com.bravoto.pentagamesnative.permissionsManager.PermissionsManager;
import com.bravoto.pentagamesnative.utils.VibrationController;
import com.obtefen.localnotifications.LocalNotificationsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.obtefen.testsupport.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's game activity and its managers, started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class PentaGamesNativeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so calls starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();
    private PentaGamesNativeActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(PentaGamesNativeActivity.class).setup().get();
    }

    @Test
    public void managersNotificationsOpenMainActivity_sendMessageToUnity() {
        assertTrue(activity.getPermissionsManager() instanceof PermissionsManager);
        assertTrue(activity.getNativeUIManager() instanceof NativeUIManager);
        assertTrue(activity.getVibrationController() instanceof VibrationController);
        assertTrue(activity.getPackagesManager() instanceof PackagesManager);

        ((LocalNotificationsManager) activity.getLocalNotificationsManager())
                .scheduleSimpleNotification(1, "Now", "Come back", "news", 0, 0, 0);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.sendMessageToUnity("GameManager", "OnNativeMessage", "hello");
        // Under Robolectric the message shows up as the first log line of tag UnityPlayer, written
        // as object.method(message).
        assertEquals("GameManager.OnNativeMessage(hello)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void permissionsManagerChecksRequestsAndHandsOnTheAnswer() {
        PermissionsManager permissions = (PermissionsManager) activity.getPermissionsManager();
        permissions.setPermissionRequestHandler(recorder(IPermissionRequestHandler.class, calls));
        // CAMERA is left ungranted but marked as needing a rationale, while VIBRATE is granted, so
        // each check gets one yes and one no.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);

        assertTrue(permissions.isPermissionGranted(Manifest.permission.VIBRATE));
        assertFalse(permissions.isPermissionGranted(Manifest.permission.CAMERA));
        assertTrue(permissions.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

        permissions.requestPermission(Manifest.permission.CAMERA);
        // Simulates the system's answer; the manager passes the permission name and true on to the
        // handler exactly once.
        answerPermissionRequest(activity, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("onPermissionRequestResponseReceived(android.permission.CAMERA, true)"), calls);
    }

    @Test
    public void nativeUIPopupButtonsReachTheHandlerWithTheirIds_toast() {
        NativeUIManager ui = (NativeUIManager) activity.getNativeUIManager();
        InfoPopupResultHandler handler = recorder(InfoPopupResultHandler.class, calls);

        // The ID given to each popup comes back unchanged: an info popup's OK and an ask popup's
        // positive button both reach onOKBtnClickedHandler, and the negative one reaches
        // onNOBtnClickedHandler.
        ui.showInfoPopup("Info", "Text", "OK", 5, handler);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        ui.showAskPopup("Ask", "Text", "Yes", "No", 6, handler);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        ui.showAskPopup("Ask", "Text", "Yes", "No", 7, handler);
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // 0 is Toast.LENGTH_SHORT.
        ui.showToast("Saved", 0);

        assertEquals(List.of("onOKBtnClickedHandler(5)", "onNOBtnClickedHandler(6)", "onOKBtnClickedHandler(7)"), calls);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationWithDefaultAndGivenAmplitude() {
        VibrationController vibration = (VibrationController) activity.getVibrationController();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Only the duration is checked: 100 ms with the default amplitude, then 250 ms with
        // amplitude 128.
        vibration.vibrate(100);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        vibration.vibrate(250, 128);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void playServicesChecksInstalledAppsAndStoreLink() throws Exception {
        PackagesManager packages = (PackagesManager) activity.getPackagesManager();
        packages.setRequestsHandler(recorder(IPackagesManagerRequestHandler.class, calls));

        // Play services report code 9 here, which getErrorString names SERVICE_INVALID, so
        // checkGPS fails and leaves a dialog open; cancelling it and running the looper records
        // onCheckGPSDialogCanceled.
        assertEquals(9, packages.isGPSAvailable());
        assertEquals("SERVICE_INVALID", packages.getErrorString(9));
        assertFalse(packages.checkGPS());
        latestDialog().cancel();
        idle();
        // With the services still invalid, this shows the upgrade toast and reports the failure
        // with its code and message.
        packages.startCheckingGPSWithMakeGPSAvailable();
        idle();
        assertEquals("Google Play services upgrade required!", ShadowToast.getTextOfLatestToast());
        installPlayStoreWhilePlayServicesInstall();
        // After installPlayStoreWhilePlayServicesInstall, checkGPS still fails and this time
        // reports onCheckGPSDialogFailure, the third recorded call.
        assertFalse(packages.checkGPS());
        assertEquals(List.of("onCheckGPSDialogCanceled()",
                "onCheckGPSWithMakeGPSAvailableFailure(9: Error connecting to Google Play services)", "onCheckGPSDialogFailure()"), calls);

        assertTrue(packages.isAppInstalled("com.android.vending"));
        assertFalse(packages.isAppInstalled("com.example.missing"));

        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // redirect must end on the web link that addAppViewing makes resolvable.
        shadowOf(app).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.example.game";
        addAppViewing(web);
        // no app takes market: links: the web page
        packages.redirectToPlayMarket("com.example.game");
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
