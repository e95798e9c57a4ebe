/*
 * Callbacks reporting how a Google Play services check or upgrade request ended.
 */
package com.bravoto.pentagamesnative.packagesManager;

public interface IPackagesManagerRequestHandler {
    void onCheckGPSDialogSuccess();
    void onCheckGPSDialogFailure();
    void onCheckGPSDialogCanceled();
    void onCheckGPSWithMakeGPSAvailableSuccess();
    void onCheckGPSWithMakeGPSAvailableFailure(String message);
}
