/*
 * Process-wide singleton that reads build options from string resources and exposes them as typed
 * values. init must be called once with a Context: it looks up three string resources by name,
 * stores them in a map, and read() converts them into fields. Before init, the getters return
 * false, false and null. getDecryptedPublicKey passes the stored Base64 value through Security on
 * each call.
 */
package com.obtefen.unitybuildoptionsreader;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class UnityBuildOptionsReader
{
    private static UnityBuildOptionsReader _instance;

    public final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Maps option name to raw resource string; init replaces the whole map.
     */
    private HashMap<String, String> _readOptions = new HashMap<>();
    private boolean _isInited = false;
    private boolean _wasAPKExpansionFilesUsed;
    private boolean _isBuildMadeForHuawei;
    private String _base64EncryptedPublicKey;

    private final static String USE_APK_EXPANSION_FILES_KEY = "useAPKExpansionFiles";
    private final static String BASE64_PUBLIC_KEY_KEY = "base64PublicKey";
    private final static String IS_BUILD_MADE_FOR_HUAWEI_KEY = "isBuildMadeForHuawei";

    public static UnityBuildOptionsReader getInstance()
    {
        // Created lazily on the first call; every later call returns the same instance.
        if (_instance == null)
        {
            _instance = new UnityBuildOptionsReader();
        }

        return _instance;
    }

    private UnityBuildOptionsReader()
    {

    }

    public void init(Context ctx)
    {
        // A second init is logged and ignored, so the options cannot be reloaded from another
        // Context.
        if(_isInited)
        {
            Log.e(LOG_TAG, "[UnityBuildOptionsReader.init] Already has been inited!");
            return;
        }

        // getIdentifier returns 0 for a missing name, and getString(0) then throws
        // Resources.NotFoundException. All three resources must therefore exist; if one is
        // missing, init fails and _isInited stays false.
        int useAPKExpansionFilesId = ctx.getResources().getIdentifier(USE_APK_EXPANSION_FILES_KEY, "string", ctx.getPackageName());
        int base64PublicKeyId = ctx.getResources().getIdentifier(BASE64_PUBLIC_KEY_KEY, "string", ctx.getPackageName());
        int isBuildMadeForHuaweiId = ctx.getResources().getIdentifier(IS_BUILD_MADE_FOR_HUAWEI_KEY, "string", ctx.getPackageName());

        HashMap<String, String> buildOptions = readBuildOptionsFromResources(ctx.getString(useAPKExpansionFilesId), ctx.getString(base64PublicKeyId), ctx.getString(isBuildMadeForHuaweiId));
        _readOptions = buildOptions;

        read();

        _isInited = true;
    }

    private HashMap<String, String> readBuildOptionsFromResources(String useAPKExpansionFiles, String base64EncryptedPublicKey, String isBuildMadeForHuawei)
    {
        HashMap<String, String> result = new HashMap<String, String>();

        //todo: add more options here in format (key, value), when you'll need to add new build options;
        result.put(USE_APK_EXPANSION_FILES_KEY, useAPKExpansionFiles);
        result.put(BASE64_PUBLIC_KEY_KEY, base64EncryptedPublicKey);
        result.put(IS_BUILD_MADE_FOR_HUAWEI_KEY, isBuildMadeForHuawei);

        return result;
    }

    private void read()
    {
        // An option counts as true only when its string is exactly "1"; "true", " 1", a null value
        // or a missing key all give false.
        if(_readOptions.containsKey(USE_APK_EXPANSION_FILES_KEY))
        {
            String value = _readOptions.get(USE_APK_EXPANSION_FILES_KEY);

            if(value != null)
                _wasAPKExpansionFilesUsed = value.equals("1");
            else
                _wasAPKExpansionFilesUsed = false;
        }
        else
            _wasAPKExpansionFilesUsed = false;

        if(_readOptions.containsKey(IS_BUILD_MADE_FOR_HUAWEI_KEY))
        {
            String value = _readOptions.get(IS_BUILD_MADE_FOR_HUAWEI_KEY);

            if(value != null)
                _isBuildMadeForHuawei = value.equals("1");
            else
                _isBuildMadeForHuawei = false;
        }
        else
            _isBuildMadeForHuawei = false;

        if(_readOptions.containsKey(USE_APK_EXPANSION_FILES_KEY))
            _base64EncryptedPublicKey = _readOptions.get(BASE64_PUBLIC_KEY_KEY);
        else
            _base64EncryptedPublicKey = null;
    }

    public boolean wasAPKExpansionFilesUsed()
    {
        return _wasAPKExpansionFilesUsed;
    }

    public boolean isBuildMadeForHuawei()
    {
        return _isBuildMadeForHuawei;
    }

    public String getEncryptedPublicKey()
    {
        return _base64EncryptedPublicKey;
    }

    /**
     * A new Security is built on each call. Any throwable from building it or decrypting is logged
     * and turned into null, as is a null or empty stored value, so callers must handle null.
     */
    public String getDecryptedPublicKey()
    {
        if(_base64EncryptedPublicKey != null && !_base64EncryptedPublicKey.isEmpty())
        {
            try
            {
                Security security = new Security();

                return security.decrypt(_base64EncryptedPublicKey);
            }
            catch (Throwable th)
            {
                Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey catch] Throwable! Msg=" + th.getMessage());

                th.printStackTrace();

                return null;
            }
        }
        else
        {
            Log.e(LOG_TAG, "[UnityBuildOptionsReader.getEncryptedPublicKey] base64EncryptedPublicKey is null or empty!");
            return null;
        }
    }
}
