/*
 * Receives a requested permission's name and whether it was granted.
 */
package com.obtefen.permissionsmanager;

public interface IPermissionRequestHandler
{
    public void onPermissionRequestResponseReceived(String permission, boolean isPermissionGranted);
}
