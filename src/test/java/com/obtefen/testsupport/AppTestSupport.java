/*
 * Supplies what the device would do in the tests: build-option overrides on an activity's
 * resources, the expansion file on disk, permission answers, store and Play services packages,
 * service bindings, and a recorder for listener calls. Most helpers change Robolectric's shadows
 * of the one test application, so they must run before the code that reads them. The helpers after
 * which the app reacts, click and answerPermissionRequest, end by running the main looper.
 * resetStatics belongs at the start of each test, since statics survive between tests of one
 * sandbox.
 */
package com.obtefen.testsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.FirstActivity;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import org.junit.Assert;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the system's part (exit, build options, OBB file, bound service) and static state reset. */
public final class AppTestSupport {
    /**
     * Used only to build the OBB path in putObb.
     */
    public static final String PACKAGE = "com.obtefen.aurora";

    /** Thrown where the app calls System.exit. */
    public static class AppClosed extends SecurityException {
    }

    private AppTestSupport() {
    }

    /** Static state the app keeps between tests of one sandbox. */
    public static void resetStatics() {
        // Setting _instance to null drops the build-options reader's static instance, so each
        // test's activity starts without one left by an earlier test.
        ReflectionHelpers.setStaticField(UnityBuildOptionsReader.class, "_instance", null);
        // Each activity class keeps its own static listener map and list, and Robolectric reuses
        // loaded classes between tests of one sandbox, so recorders from an earlier test would
        // otherwise still be called.
        for (Class<?> c : new Class<?>[]{FirstActivity.class, CustomMainUnityActivity.class}) {
            ReflectionHelpers.<Map<?, ?>>getStaticField(c, "_activityRequestEventsListeners").clear();
            ReflectionHelpers.<List<?>>getStaticField(c, "_activityEventsListeners").clear();
        }
    }

    /** Runs r and asserts that it ends in System.exit. */
    public static void assertAppCloses(ThrowingRunnable r) {
        // A SecurityException thrown from checkExit is what stops System.exit, so the app's exit
        // call unwinds as AppClosed into assertThrows.
        System.setSecurityManager(new SecurityManager() {
            // The empty check lets every other action through, the setSecurityManager(null) in
            // finally included, so the manager stops only exits.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new AppClosed();
            }
        });
        try {
            Assert.assertThrows(AppClosed.class, r);
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * The activity, built but not created, whose string resources named in options (name, value, ...)
     * read as given: a build made with other build options.
     */
    public static <T extends Activity> ActivityController<T> build(Class<T> activityClass, String... options) {
        // buildActivity makes the instance without running onCreate, so resources swapped in now
        // are the ones the activity reads from its first lifecycle call.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        if (options.length > 0) {
            Map<String, String> values = new HashMap<>();
            // Options come in name, value pairs: an odd count throws at options[i + 1], and a
            // repeated name keeps its last value.
            for (int i = 0; i < options.length; i += 2)
                values.put(options[i], options[i + 1]);
            Resources base = controller.get().getResources();
            // Replacing the activity's mResources field makes getResources() on the activity
            // return this object; the application's resources are left as built.
            ReflectionHelpers.setField(controller.get(), "mResources",
                    new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                        @Override
                        public String getString(int id) {
                            // Only getString(int) consults the overrides, matched by entry name:
                            // build(X, "base64PublicKey", "abc") makes the string named
                            // base64PublicKey read "abc", and any non-null value overrides, while
                            // names not given fall back; getText and formatted lookups still see
                            // the built values.
                            String value = values.get(getResourceEntryName(id));
                            return value != null ? value : super.getString(id);
                        }
                    });
        }
        return controller;
    }

    /** The main expansion file of version code 1 where the app looks for it. */
    public static void putObb() throws IOException {
        // The name is main.<version code>.<package>.obb under Android/obb/<package> of external
        // storage, with the version code fixed at 1.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
        // mkdirs comes first, since createNewFile throws IOException when the folder is missing;
        // the file is left empty, and a second call finds it already in place.
        obb.getParentFile().mkdirs();
        obb.createNewFile();
    }

    public static void idle() {
        // Runs the main-looper tasks due now, which is where dialogs, messengers and service
        // connections deliver; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        // AlertDialog posts the button's listener call and the dismiss to its handler, so without
        // the idle the click reaches neither; getButton needs a dialog that has been shown.
        dialog.getButton(which).performClick();
        idle();
    }

    /** The system's answer to the activity's last permission request. */
    public static void answerPermissionRequest(Activity activity, String permission, int result) {
        // Consumes the next started-for-result intent, the one requestPermissions left, so answers
        // go out in request order, and with no pending request this fails with a
        // NullPointerException. Only the callback is delivered: the permission's granted state in
        // the shadow stays as it was.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    /** The Play Store in place and Play services being installed: play-services answers 18, not resolvable. */
    public static void installPlayStoreWhilePlayServicesInstall() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        PackageInstaller.SessionParams install = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        install.setAppPackageName("com.google.android.gms");
        // The session is created and never committed, so com.google.android.gms is named by an
        // open install session but is not installed.
        app.getPackageManager().getPackageInstaller().createSession(install);
    }

    /** An app that opens link, for startActivity's check that some app takes an intent. */
    public static void addAppViewing(String link) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Only an ACTION_VIEW intent for exactly this link resolves to the added viewer; with
        // checkActivities(true), other intents make startActivity throw.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
    }

    /** Makes bindService to serviceClass hand out binder, as the system would. */
    public static void bindServiceTo(Class<?> serviceClass, IBinder binder) {
        // The connection callback is posted to the main looper, so a test idles before reading
        // what the binder received.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), binder);
    }

    /** An implementation of listenerInterface that records each call as "method(arg, ...)" in calls. */
    public static <T> T recorder(Class<T> listenerInterface, List<String> calls) {
        // Every call, equals, hashCode and toString included, is recorded and answers null, so a
        // recorder fits only where callers use methods that return void or an object.
        return listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface},
                (proxy, method, args) -> {
                    List<String> texts = new ArrayList<>();
                    // An array argument prints as its elements, so new int[]{0} gives [0]; any
                    // other argument, null included, goes through String.valueOf, and a call with
                    // no arguments has null args and prints as name().
                    for (Object arg : args == null ? new Object[0] : args)
                        texts.add(arg != null && arg.getClass().isArray() ? Arrays.toString(toObjects(arg)) : String.valueOf(arg));
                    calls.add(method.getName() + "(" + String.join(", ", texts) + ")");
                    return null;
                }));
    }

    private static Object[] toObjects(Object array) {
        // Array.get boxes primitive elements, which Arrays.toString(Object[]) needs, since an
        // int[] is not an Object[].
        Object[] result = new Object[java.lang.reflect.Array.getLength(array)];
        for (int i = 0; i < result.length; i++)
            result[i] = java.lang.reflect.Array.get(array, i);
        return result;
    }

    /** A download service that records what its clients send. */
    public static class RecordingService {
        public final List<Message> received = new ArrayList<>();
        public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // A copy is kept because the looper recycles the delivered message once this callback
            // returns.
            received.add(Message.obtain(msg));
            return true;
        }));
    }
}
