/*
 * Main game screen, built on a Unity player activity with Firebase messaging support. onCreate
 * creates five helper managers, each given this activity (the notifications manager also gets
 * MainActivity.class), and the getters return them typed as Object, so callers must cast to the
 * concrete class. The getters return null until onCreate has run. sendMessageToUnity forwards a
 * call to a named Unity object and method, and permission results are passed to this activity's
 * PermissionsManager.
 */
package com.bravoto.pentagamesnative;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.bravoto.pentagamesnative.nativeUI.NativeUIManager;
import com.bravoto.pentagamesnative.packagesManager.PackagesManager;
import com.bravoto.pentagamesnative.permissionsManager.PermissionsManager;
import com.bravoto.pentagamesnative.utils.VibrationController;
import com.unity3d.player.UnityPlayer;

public class PentaGamesNativeActivity extends MessagingUnityPlayerActivity {
    private LocalNotificationsManager _nManager = null;
    private PermissionsManager _permissionsManager = null;
    private NativeUIManager _nativeUIManager = null;
    private VibrationController _vibrationCtrl = null;
    private PackagesManager _packagesManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _nManager = new LocalNotificationsManager(this, MainActivity.class);
        _permissionsManager = new PermissionsManager(this);
        _nativeUIManager = new NativeUIManager(this);
        _vibrationCtrl = new VibrationController(this);
        _packagesManager = new PackagesManager(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Unity", String.format("[PentaGamesNativeActivity." +
                        "onRequestPermissionsResult] requestCode=%s",
                requestCode));
        // Results go to this activity's own PermissionsManager, the one returned by
        // getPermissionsManager, so requests made through it receive their answers.
        _permissionsManager.handlePermissionRequestResponse(requestCode, permissions, grantResults);
    }

    public void sendMessageToUnity(String goName, String methodName, String data) {
        Log.i("Unity", String.format("[PentaGamesNativeActivity." +
                        "sendMessageToUnity] goName=%s, methodName=%s, data=%s",
                goName, methodName, data));
        // goName and methodName name a game object and a method on it in the running Unity scene;
        // data is passed as its single string argument.
        UnityPlayer.UnitySendMessage(goName, methodName, data);
    }

    public Object getLocalNotificationsManager() {
        return _nManager;
    }

    public Object getPermissionsManager() {
        return _permissionsManager;
    }

    public Object getNativeUIManager() {
        return _nativeUIManager;
    }

    public Object getVibrationController() {
        return _vibrationCtrl;
    }

    public Object getPackagesManager() {
        return _packagesManager;
    }

    private void closeApp() {
        Log.i("Unity", "[PentaGamesNativeActivity.closeApp]");
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
