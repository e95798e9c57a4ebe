// Stand-in for the Play licensing server, which tells the download service which expansion files
// an app may fetch. It can't be reached from here: it refuses every app.
package com.obtefen.obbmanager.downloader_library.impl;

class PlayLicensingServer {
    static boolean isLicensed(String packageName, String base64PublicKey, byte[] salt) {
        return false;
    }
}
