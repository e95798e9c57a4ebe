/*
 * Launch activity that decides how the game starts. After calling StaticActivity.Start and showing
 * its layout, it reads the build options and ends the process if the decrypted public key is
 * missing or empty. Otherwise non-Huawei builds hand control to ObbManager with this layout's
 * views and a permission check, while Huawei builds go straight to startGame. Through
 * IGameStartCloseController, ObbManager can later call startGame, which swaps to
 * CustomMainUnityActivity, or closeApp. It keeps its own static listener registries for
 * IActivityEventsBridge, separate from the Unity activity's, and logs when an event has no
 * listener.
 */
package com.obtefen.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.obbmanager.IGameStartCloseController;
import com.obtefen.obbmanager.ObbManager;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pmt.thearmking.modmenu.StaticActivity;

public class FirstActivity extends Activity implements IActivityEventsBridge, IGameStartCloseController
{
    /**
     * Same value as the Unity activity's tag, so both activities log under one tag.
     */
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Stays null when the key is missing or the build is for Huawei; onDestroy checks for that.
     */
    private ObbManager _obbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        StaticActivity.Start(this);
        Log.i(LOG_TAG, "[FirstActivity.onCreate]");

        super.onCreate(savedInstanceState);
        // The view IDs passed to initView below belong to this layout, which is set before them.
        setContentView(R.layout.activity_first);

        UnityBuildOptionsReader.getInstance().init(this);
        String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();

        if(decryptedPublicKey == null || decryptedPublicKey.isEmpty())
        {
            Log.e(LOG_TAG, "[FirstActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
        }
        else
        {
            if(!UnityBuildOptionsReader.getInstance().isBuildMadeForHuawei())
            {
                Log.i(LOG_TAG, "[FirstActivity.onCreate] Start OBB processing!");

                // This activity fills three constructor arguments, serving through the interfaces
                // it implements as well as being the activity.
                _obbManager = new ObbManager(this, this, this, decryptedPublicKey);
                _obbManager.initView(R.id.gameLogo, R.id.obbDownloadingInfo, R.id.obbDownloadingProgressBar);
                // The expansion-files flag comes from the build options and decides what
                // ObbManager checks and requests.
                _obbManager.checkAndRequestNeededPermissions(UnityBuildOptionsReader.getInstance().wasAPKExpansionFilesUsed());
            }
            else
            {
                Log.i(LOG_TAG, "[FirstActivity.onCreate] This build is for HUAWEI! Start the game!");
                startGame();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Because startGame calls finish, this also runs after the handover, clearing these
        // registries (not the Unity activity's) and disposing the OBB manager.
        super.onDestroy();

        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();

        if(_obbManager != null)
            _obbManager.dispose();
    }

    // IGameStartCloseController
    public void startGame()
    {
        Log.i(LOG_TAG, "[FirstActivity.startGame]");

        // finish is called before startActivity so this activity leaves the back stack; the launch
        // still goes ahead from the finishing activity.
        Intent intent = new Intent(this, CustomMainUnityActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Public because IGameStartCloseController requires it; it moves the task back, kills the
     * process, and calls System.exit in case the kill returns.
     */
    public void closeApp()
    {
        Log.i(LOG_TAG, "[FirstActivity.closeApp]");

        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // IActivityEventsBridge
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    public boolean registerRequestListener(final int requestCode, @NonNull final IActivityRequestEventsListener listener)
    {
        // Returns true only when an existing listener for the code was replaced, not on a first
        // registration.
        return _activityRequestEventsListeners.put(requestCode, listener) != null;
    }

    public boolean unregisterRequestListener(final int requestCode)
    {
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }

    /**
     * Duplicates are allowed; removal takes out only the first matching entry.
     */
    public boolean registerListener(@NonNull final IActivityEventsListener listener) { return _activityEventsListeners.add(listener); }

    public boolean unregisterListener(@NonNull final IActivityEventsListener listener) { return _activityEventsListeners.remove(listener); }

    /**
     * Same lookup as the Unity activity's, but a missing listener is logged as an error before
     * null is returned.
     */
    private IActivityRequestEventsListener getActivityRequestEventsListener(final int requestCode)
    {
        if(_activityRequestEventsListeners.containsKey(requestCode))
            return _activityRequestEventsListeners.get(requestCode);
        else
        {
            Log.e(LOG_TAG, String.format("[FirstActivity.getActivityEventsListener] Can't find IActivityEventsListener for requestCode=%s!", requestCode));
            return null;
        }
    }


    // onActivityResult
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data)
    {
        // Unmatched request codes are logged twice, once by the lookup and once here, and
        // otherwise ignored.
        super.onActivityResult(requestCode, resultCode, data);

        final IActivityRequestEventsListener listener = getActivityRequestEventsListener(requestCode);

        if(listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
        else
        {
            Log.e(LOG_TAG, String.format("[FirstActivity.onActivityResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    @Override
    public void  onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        // The base implementation is not called; the result goes only to the listener registered
        // for this code.
        Log.i(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] requestCode=%s", requestCode));
        final IActivityRequestEventsListener listener = getActivityRequestEventsListener(requestCode);

        if(listener != null)
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
        {
            Log.e(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The index loop rereads size on each pass, so listeners added during dispatch are also
        // called.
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
