/*
 * Wraps the platform vibrator service so callers can run one vibration of a given length. From API
 * 26 (O) on it uses the effect-based call, and below that the older duration-only call. Both
 * public entry points end in one of the two private helpers.
 */
package com.obtefen.effects;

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

    //0 - 0xFF
    //-1 to use default settings
    public void vibrate(long milliseconds){
        // Below O there is no amplitude control.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Hands off to the two-argument overload with the platform default strength, so the
            // version check there runs again and picks the effect path.
            vibrate(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        } else{
            vibrateWithOldAPILevel((Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE), milliseconds);
        }
    }

    //100% amplitude = 255
    public void vibrate(long milliseconds, int amplitude){
        Vibrator v = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vibrateWithNewAPILevel(v, milliseconds, amplitude);
        } else{
            vibrateWithOldAPILevel(v, milliseconds);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void vibrateWithNewAPILevel(@NonNull Vibrator vibrator, long milliseconds, int amplitude){
        // createOneShot rejects a non-positive duration and any amplitude outside 1–255 other than
        // DEFAULT_AMPLITUDE.
        VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
        vibrator.vibrate(effect);
    }

    private void vibrateWithOldAPILevel(@NonNull Vibrator vibrator, long milliseconds){
        //noinspection deprecation
        vibrator.vibrate(milliseconds);
    }
}
