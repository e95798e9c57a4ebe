/*
 * Holds the launcher tests once and runs them for each launcher class a subclass names, together
 * with the game activity, download service and alarm receiver that go with it. Each case sets up
 * build options or device state first, builds the launcher, and then plays the system's part. It
 * asserts on started activities and services, popups, toasts, messages sent to the download
 * service, or System.exit. A case that builds more than one launcher calls resetStatics between
 * the builds, as the @Before reset does before each test.
 */
package com.obtefen.testsupport;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtefen.obbmanager.downloader_library.DownloadProgressInfo;
import com.obtefen.obbmanager.downloader_library.DownloaderClientMarshaller;
import com.obtefen.obbmanager.downloader_library.DownloaderServiceMarshaller;
import com.obtefen.obbmanager.downloader_library.IDownloaderClient;
import com.obtefen.obbmanager.downloader_library.impl.DownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.obtefen.testsupport.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's jobs, run through each launcher of the app: FirstActivity
 * and the older version's MainActivity.
 */
public abstract class LauncherFlowCases {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The four classes a subclass fixes; every case builds, starts or instantiates these rather
     * than naming a launcher itself.
     */
    private final Class<? extends Activity> _launcher;
    private final Class<? extends Activity> _game;
    private final Class<? extends DownloaderService> _service;
    private final Class<? extends BroadcastReceiver> _alarmReceiver;
    protected final Application app = RuntimeEnvironment.getApplication();

    protected LauncherFlowCases(Class<? extends Activity> launcher, Class<? extends Activity> game,
                                Class<? extends DownloaderService> service, Class<? extends BroadcastReceiver> alarmReceiver) {
        _launcher = launcher;
        _game = game;
        _service = service;
        _alarmReceiver = alarmReceiver;
    }

    @Before
    public void reset() {
        resetStatics();
    }

    /**
     * Takes the next started activity off the queue, so only the first start after the previous
     * check is compared.
     */
    protected void assertGameStarted(Activity launcher) {
        assertEquals(_game.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Reads the application's resources, which build leaves unchanged, so popups are checked
     * against the built strings even when options are overridden.
     */
    private String text(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /**
     * Title and message come from two resources that share a suffix: "READ_EXTERNAL_STORAGE"
     * checks ErrorsInfoTitles_READ_EXTERNAL_STORAGE and ErrorsInfoDescr_READ_EXTERNAL_STORAGE.
     */
    private void assertPopup(String name) {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text("ErrorsInfoTitles_" + name), shadowOf(dialog).getTitle().toString());
        assertEquals(text("ErrorsInfoDescr_" + name), shadowOf(dialog).getMessage().toString());
    }

    private void assertRequested(Activity activity, String permission) {
        // The last request must have asked for this permission alone.
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void missingOrUndecryptableKeyClosesTheApp() {
        assertAppCloses(() -> build(_launcher, "base64PublicKey", "").setup());
        // The first build left static state behind, so it is cleared before the second launcher is
        // built; "abc" is a key that cannot be decrypted.
        resetStatics();
        assertAppCloses(() -> build(_launcher, "base64PublicKey", "abc").setup());
    }

    @Test
    public void buildWithoutExpansionFilesStartsTheGame() {
        // With useAPKExpansionFiles read as "0", no popup or download comes before the game.
        assertGameStarted(build(_launcher, "useAPKExpansionFiles", "0").setup().get());
    }

    @Test
    public void obbInPlaceStartsTheGame() throws Exception {
        // The main file is in place before the launcher starts, so it goes straight to the game.
        putObb();
        assertGameStarted(build(_launcher).setup().get());
    }

    @Test
    public void freshStartDecryptsTheKeyAndExplainsRead_okRequestsIt() throws Exception {
        Activity activity = build(_launcher).setup().get();

        // A new service instance made through its no-argument constructor; only a non-empty key is
        // required of it.
        String key = _service.getDeclaredConstructor().newInstance().getPublicKey();
        assertFalse(key == null || key.isEmpty());
        // With nothing granted, the READ explanation is the first popup, and its OK sends the
        // request.
        assertPopup("READ_EXTERNAL_STORAGE");
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertRequested(activity, READ);
    }

    @Test
    public void grantedPermissionsStartTheDownload_stubConnectedWhileVisible() {
        ActivityController<? extends Activity> controller = build(_launcher).setup();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Each answer consumes one pending request, so READ must be answered before the WRITE
        // request exists.
        answerPermissionRequest(controller.get(), READ, PackageManager.PERMISSION_GRANTED);
        // no rationale asked for: the WRITE request at once
        assertRequested(controller.get(), WRITE);
        answerPermissionRequest(controller.get(), WRITE, PackageManager.PERMISSION_GRANTED);

        // Both grants must start the download service named by the subclass.
        assertEquals(_service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the service binds nothing; a bind shows up after the pause and resume, and its
        // unbind by the time the launcher has stopped.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.pause().resume(); // as Android resumes it after a permission answer
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void writeRationaleIsExplainedFirst() {
        // With READ already granted and WRITE needing a rationale, the WRITE popup is the first
        // one shown.
        shadowOf(app).grantPermissions(READ);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Activity activity = build(_launcher).setup().get();

        assertPopup("WRITE_EXTERNAL_STORAGE");
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertRequested(activity, WRITE);
    }

    @Test
    public void denialShowsTheRejectedPopupWhoseOkCloses() {
        Activity activity = build(_launcher).setup().get();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        answerPermissionRequest(activity, READ, PackageManager.PERMISSION_DENIED);

        assertPopup("USER_REJECTED_OBB_PERMISSIONS");
        // The exit happens inside the looper run that click does, so the whole click goes inside
        // assertAppCloses.
        assertAppCloses(() -> click(latestDialog(), AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void licenceRefusalShowsItsErrorAndCloses() {
        shadowOf(app).grantPermissions(READ, WRITE);
        // A download service instance is created first and its binder handed to the launcher's
        // bind; with both permissions granted, no popup shows.
        ServiceController<? extends DownloaderService> service = Robolectric.buildService(_service).create();
        bindServiceTo(_service, service.get().onBind(null));
        build(_launcher).setup();
        Intent started = shadowOf(app).getNextStartedService();

        // Started with the very intent the launcher sent; the launcher must then show a toast
        // naming STATE_FAILED_UNLICENSED's code.
        service.withIntent(started).startCommand(0, 1);
        idle();
        assertEquals(String.format("Failed with error code '%s'", IDownloaderClient.STATE_FAILED_UNLICENSED),
                ShadowToast.getTextOfLatestToast());
        // The idle above leaves the exit pending, so the exit is delayed by at most two seconds,
        // and idleFor moves the looper's clock that far.
        assertAppCloses(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))); // once the toast is seen
    }

    /**
     * Set by connectToRecordingService for the case that calls it; calls on it become messages to
     * the launcher, handled on the main looper.
     */
    private IDownloaderClient _client;

    /** The launcher, connected to a download service that records what it is sent; _client is that service's view of it. */
    private Activity connectToRecordingService(RecordingService service) {
        shadowOf(app).grantPermissions(READ, WRITE);
        // The launcher's bind connects to the recording messenger, so everything it sends the
        // service lands in received.
        bindServiceTo(_service, service.messenger.getBinder());
        Activity activity = build(_launcher).setup().get();
        // Lets the bind connect and the launcher's first message arrive.
        idle();
        Message update = service.received.get(0);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE, update.what);
        // The launcher's messenger arrives in the update's data, and the proxy over it is what the
        // service would report through.
        _client = DownloaderClientMarshaller.CreateProxy(update.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER));
        return activity;
    }

    @Test
    public void pausesShowToasts_cellularPausesAskOnce() {
        RecordingService service = new RecordingService();
        connectToRecordingService(service);
        IDownloaderClient client = _client;

        // A pause that needs no answer from the user only shows the state's name in a toast.
        client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_ROAMING);
        idle();
        assertEquals("PAUSED_ROAMING", ShadowToast.getTextOfLatestToast());

        client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        // Both cellular-permission states arrive before the looper runs, yet only one popup may be
        // shown.
        client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertPopup("USE_MOBILE_INTERNET_FOR_DOWNLOADING");
        assertEquals(text("btnNo"), latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing to wait sends nothing more to the service.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE); // wait for Wi-Fi
        assertEquals(1, service.received.size());

        // Once the first popup is answered, the same state asks again with a new popup.
        client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Agreeing sends two messages in order: the download flags with arg1 1, then the request
        // to continue.
        assertEquals(3, service.received.size());
        assertEquals(DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS, service.received.get(1).what);
        assertEquals(1, service.received.get(1).arg1);
        assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, service.received.get(2).what);
    }

    @Test
    public void progressIsShown_completedStartsTheGame() {
        Activity activity = connectToRecordingService(new RecordingService());

        // Sizes are bytes: 104857600 / 1024 = 102400 is the bar's max and 52428800 / 1024 = 51200
        // its progress, shown in mb as 100.0 and 50.0, while the speed 2560 shows as 2560 / 1024 =
        // 2.5.
        _client.onDownloadProgress(new DownloadProgressInfo(104857600, 52428800, 20000, 2560f));
        idle();
        TextView info = activity.findViewById(app.getResources().getIdentifier("obbDownloadingInfo", "id", app.getPackageName()));
        assertEquals("50.0/100.0 mb (2.5 mb/sec)", info.getText().toString());
        ProgressBar bar = activity.findViewById(app.getResources().getIdentifier("obbDownloadingProgressBar", "id", app.getPackageName()));
        assertEquals(102400, bar.getMax());
        assertEquals(51200, bar.getProgress());

        // COMPLETED must hand over to the game and finish the launcher.
        _client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        idle();
        assertGameStarted(activity);
    }

    @Test
    public void alarmRestartsTheDownloadServiceWhileTheObbIsMissing() throws Exception {
        // The receiver is made and called directly, with an Intent that carries no extras.
        BroadcastReceiver receiver = _alarmReceiver.getDeclaredConstructor().newInstance();
        receiver.onReceive(app, new Intent());
        assertEquals(_service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        putObb();
        // With the main file now in place, a second alarm starts nothing.
        receiver.onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
