/*
 * Receives OK and NO button clicks from popups, keyed by popup ID.
 */
package com.obtefen.nativeui;

public interface InfoPopupResultHandler {
    void onOKBtnClickedHandler(int popupID);
    void onNOBtnClickedHandler(int popupID);
}
