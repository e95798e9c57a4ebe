/*
 * Shows native Android dialogs and toasts through the context given at construction. Both popup
 * methods build a non-cancelable AlertDialog whose buttons dismiss it and then pass the caller's
 * popup ID to an optional handler, so one handler can serve many popups.
 */
package com.obtefen.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class NativeUIManager {

    /**
     * Context used to build every dialog and toast here, so it has to be one that can show UI.
     */
    private final Context _context;

    public NativeUIManager(Context context)
    {
        _context = context;
    }

    public void showInfoPopup(String title, String message, String okBtnText, int popupID, final InfoPopupResultHandler handler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        builder.setTitle(title);
        builder.setMessage(message);
        // Back presses and outside taps cannot close the dialog, so a button click is the only way
        // it ends and the handler always hears how.
        builder.setCancelable(false);

        builder.setPositiveButton(
                okBtnText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismiss first, then report; with a null handler the button just closes
                        // the dialog.
                        dialog.dismiss();
                        if (handler != null)
                            handler.onOKBtnClickedHandler(popupID);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button variant: OK reaches onOKBtnClickedHandler and NO reaches onNOBtnClickedHandler,
     * both with the same popupID.
     */
    public void showAskPopup(String title, String message, String btnOkText, String btnNoText, int popupID, final InfoPopupResultHandler handler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(
                btnOkText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (handler != null)
                            handler.onOKBtnClickedHandler(popupID);
                    }
                });
        // Mirrors the positive button but routes to the NO callback, letting the handler tell the
        // two answers apart by method rather than by ID.
        builder.setNegativeButton(
                btnNoText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (handler != null)
                            handler.onNOBtnClickedHandler(popupID);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * duration goes straight to Toast, so it is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(String text, int duration)
    {
        Toast.makeText(_context, text, duration).show();
    }

}
