/*
 * Runs a single vibration, choosing the VibrationEffect API on Android O and later and the
 * deprecated duration-only call on older versions. Callers pick the duration and optionally an
 * amplitude. The amplitude has effect only from O onward.
 */
package com.bravoto.pentagamesnative.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;

public class VibrationController {

    private final Context _context;

    public VibrationController(Context context) {
        _context = context;
    }


    public void vibrate(long milliseconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the default amplitude so callers need not choose one.
            vibrate(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        } else {
            vibrateWithOldAPILevel((Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE), milliseconds);
        }
    }

    /**
     * Below O the amplitude is ignored.
     */
    public void vibrate(long milliseconds, int amplitude) {
        Vibrator v = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrateWithNewAPILevel(v, milliseconds, amplitude);
        } else {
            vibrateWithOldAPILevel(v, milliseconds);
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void vibrateWithNewAPILevel(@NonNull Vibrator vibrator, long milliseconds, int amplitude) {
        // createOneShot throws IllegalArgumentException unless milliseconds is positive and
        // amplitude is 1 to 255 or DEFAULT_AMPLITUDE.
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
    }


    @SuppressWarnings("deprecation")
    private void vibrateWithOldAPILevel(@NonNull Vibrator vibrator, long milliseconds) {
        vibrator.vibrate(milliseconds);
    }


}
