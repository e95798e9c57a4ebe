// Stand-in for the missing APK expansion-file downloader library (not served by any registry):
// only the members this app calls.
package com.obtefen.obbmanager.downloader_library;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /** "main.<versionCode>.<package>.obb", or "patch..." for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's obb folder: <external storage>/Android/obb/<package>. */
    static File getSaveFilePath(Context c) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
    }

    /**
     * A file counts when it exists and, where fileSize is above 0, has that size; a file of
     * another size is deleted when deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (!file.exists())
            return false;
        if (fileSize <= 0 || file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }
}
