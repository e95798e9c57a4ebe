/*
 * Main Unity activity: on creation it builds the native managers, exposes them to callers as plain
 * Object values, and ends the process if the decrypted public key from the build options is
 * missing or empty. sendMessageToUnity logs and forwards a call to a named Unity object. As an
 * IActivityEventsBridge it keeps request listeners keyed by request code, which receive activity
 * results and permission results, and general listeners, which receive onResume and onStop. Both
 * listener collections are static, so they outlive a single instance; general listeners are
 * cleared in onCreate and both collections in onDestroy.
 */
package com.obtefen.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.effects.VibrationController;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.packagesmanager.PackagesManager;
import com.obtefen.permissionsmanager.PermissionsManager;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMainUnityActivity extends MessagingUnityPlayerActivity implements IActivityEventsBridge
{
    /**
     * Also used as the log tag by other classes, such as StoredData.
     */
    public static final String LOG_TAG = "EdkonNativePlugin";

    private LocalNotificationsManager _nManager = null;
    private PermissionsManager _permissionsManager = null;
    private NativeUIManager _nativeUIManager = null;
    private VibrationController _vibrationCtrl = null;
    private PackagesManager _packagesManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clearing happens before the managers are built, so listeners left by an earlier instance
        // are dropped while any registered from here on remain. Request listeners are not cleared
        // here.
        _activityEventsListeners.clear();
        this._nManager = new LocalNotificationsManager(this, FirstActivity.class);
        this._permissionsManager = new PermissionsManager(this, this);
        this._nativeUIManager = new NativeUIManager(this);
        this._vibrationCtrl = new VibrationController(this);
        this._packagesManager = new PackagesManager(this);


        // init must run before the key is read. The managers above are already built when a
        // missing key ends the process.
        UnityBuildOptionsReader.getInstance().init(this);
        String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();

        if(    decryptedPublicKey == null || decryptedPublicKey.isEmpty())
        {
            Log.e(LOG_TAG, "[CustomMainUnityActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
        }
    }

    protected  void onDestroy()
    {
        super.onDestroy();

        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();
    }

    //SEND MESSAGE to Unity
    public void sendMessageToUnity(String gameObjectName, String methodName, String message)
    {
        Log.i(LOG_TAG, String.format("[CustomMainUnityActivity.sendMessageToUnity] goName=%s, methodName=%s, data=%s",gameObjectName, methodName, message));
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }

    //------//------//------ NATIVE MANAGERS ------//------//------
    //LocalNotificationsManager
    public Object getLocalNotificationsManager()
    {
        return _nManager;
    }

    public Object getPermissionsManager()
    {
        return _permissionsManager;
    }

    public Object getNativeUIManager()
    {
        return _nativeUIManager;
    }

    public Object getVibrationController()
    {
        return _vibrationCtrl;
    }

    public Object getPackagesManager() { return _packagesManager; }

    private void closeApp()
    {
        Log.i(LOG_TAG, "[CustomMainUnityActivity.closeApp]");

        moveTaskToBack(true);
        // killProcess normally does not return; System.exit covers the case where it does.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // IActivityEventsBridge
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    /**
     * put replaces any listener already held for the code, and the result is true only when one
     * was replaced: registering code 5 for the first time returns false.
     */
    public boolean registerRequestListener(final int requestCode, @NonNull final IActivityRequestEventsListener listener)
    {
        return _activityRequestEventsListeners.put(requestCode, listener) != null;
    }

    /**
     * True only when a listener was registered for this code.
     */
    public boolean unregisterRequestListener(final int requestCode)
    {
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }

    /**
     * ArrayList.add always returns true and allows duplicates, so a listener added twice is called
     * twice per event; unregisterListener removes only the first occurrence.
     */
    public boolean registerListener(@NonNull final IActivityEventsListener listener)
    {
         return _activityEventsListeners.add(listener);
    }

    public boolean unregisterListener(@NonNull final IActivityEventsListener listener)
    {
        return _activityEventsListeners.remove(listener);
    }

    /**
     * Returns null for codes with no listener; callers then skip dispatch silently.
     */
    private IActivityRequestEventsListener getActivityRequestEventsListener(final int requestCode)
    {
        if(_activityRequestEventsListeners.containsKey(requestCode))
            return _activityRequestEventsListeners.get(requestCode);

        return null;
    }

    // onActivityResult
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
    {
        // The base class handles the result first; only the listener registered for this exact
        // request code is notified.
        super.onActivityResult(requestCode, resultCode, data);

        final IActivityRequestEventsListener listener = getActivityRequestEventsListener(requestCode);

        if(listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        // The base implementation is not called; the registered listener is the only receiver.
        final IActivityRequestEventsListener listener = getActivityRequestEventsListener(requestCode);

        if(listener != null)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The index loop rereads size on each pass, so a listener added during dispatch is also
        // called in the same pass.
        for(int i = 0; i < _activityEventsListeners.size(); i++)
            _activityEventsListeners.get(i).onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        for(int i = 0; i < _activityEventsListeners.size(); i++)
            _activityEventsListeners.get(i).onStop();
    }
}
