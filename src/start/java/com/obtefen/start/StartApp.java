/*
 * Runs the app's launcher activity once under Robolectric's test runner, as if it were tapped from
 * the home screen. It then prints the screen's view tree, any open dialog with its visible
 * buttons, the latest toast and the next activity started. A System.exit during start-up is turned
 * into an exception and reported as the app closing.
 */
package com.obtefen.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: it asserts nothing). Starts the app's launcher activity as Android would,
 * under Robolectric with the real manifest, resources and assets, and prints what a person sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so this follows whatever activity
        // the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("=== Launching " + launch.getComponent().getClassName());

        // closeApp() ends the process with System.exit: report it instead.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        Activity activity;
        try {
            // setup drives the activity through create, start and resume, so an exit in any of
            // those callbacks lands in the catch below.
            activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (SecurityException e) {
            System.out.println("The app closed.");
            return;
        } finally {
            // Removed in every case, so nothing after this runs under the exit trap.
            System.setSecurityManager(null);
        }

        System.out.println("Screen:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Only the latest dialog is printed, and only while it is still open.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Popup: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
                if (dialog.getButton(which).getVisibility() == View.VISIBLE)
                    System.out.println("  [" + dialog.getButton(which).getText() + "]");
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Robolectric records started activities instead of launching them; this prints the first
        // one recorded.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null)
            System.out.println("Hands over to " + next.getComponent().getClassName());
    }

    /**
     * Prints one line per view, indented two more spaces per level, with its class, its resource
     * entry name when it has an ID, and its text, image or progress state.
     */
    private static void print(View view, String indent) {
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += ": \"" + ((TextView) view).getText() + "\"";
        else if (view instanceof ImageView)
            line += ((ImageView) view).getBackground() != null ? ": shows an image" : ": empty";
        else if (view instanceof ProgressBar)
            line += ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        System.out.println(indent + line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
