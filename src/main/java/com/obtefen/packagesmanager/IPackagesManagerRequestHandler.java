/*
 * Callbacks through which PackagesManager reports how a Google Play services check ended: success,
 * failure, or a dismissed dialog.
 */
package com.obtefen.packagesmanager;

public interface IPackagesManagerRequestHandler
{
    void onCheckGPSWithMakeGPSAvailableSuccess();

    void onCheckGPSWithMakeGPSAvailableFailure(String exceptionMessage);

    void onCheckGPSDialogSuccess();

    void onCheckGPSDialogCanceled();

    void onCheckGPSDialogFailure();
}
