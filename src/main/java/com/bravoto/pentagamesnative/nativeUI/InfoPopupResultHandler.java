/*
 * Callback for popup buttons, each call receiving that popup's ID.
 */
package com.bravoto.pentagamesnative.nativeUI;

public interface InfoPopupResultHandler {
    void onOKBtnClickedHandler(int popupID);
    void onNOBtnClickedHandler(int popupID);
}
