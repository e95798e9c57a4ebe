/*
 * Shows Android alert dialogs and toasts for one context, and reports button presses to an
 * InfoPopupResultHandler along with the caller's popup ID. Both dialog methods build a
 * non-cancelable AlertDialog. Each button dismisses the dialog before notifying the handler, and a
 * null handler is allowed, in which case presses are silently ignored.
 */
package com.bravoto.pentagamesnative.nativeUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class NativeUIManager {
    private final Context _context;

    public NativeUIManager(Context context) {
        _context = context;
    }

    public void showInfoPopup(String title, String message, String btnTitle, int popupID, final InfoPopupResultHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        builder.setTitle(title);
        builder.setMessage(message);
        // With cancel disabled, the back key cannot close the dialog, so it ends only through a
        // button, which reports to the handler when one is set.
        builder.setCancelable(false);
        builder.setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (handler != null)
                    handler.onOKBtnClickedHandler(popupID);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAskPopup(String title, String message, String positiveBtnTitle, String negativeBtnTitle, int popupID, final InfoPopupResultHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (handler != null)
                    handler.onOKBtnClickedHandler(popupID);
            }
        });
        // The negative button reports through onNOBtnClickedHandler with the same popup ID, so one
        // handler can tell both the popup and the answer apart.
        builder.setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (handler != null)
                    handler.onNOBtnClickedHandler(popupID);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The length is passed straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(String message, int length) {
        Toast.makeText(_context, message, length).show();
    }
}
