/*
 * Declares the callback through which a permission request's outcome is reported.
 */
package com.bravoto.pentagamesnative.permissionsManager;

public interface IPermissionRequestHandler {

    void onPermissionRequestResponseReceived(String permission, boolean permissionGranted);

}
