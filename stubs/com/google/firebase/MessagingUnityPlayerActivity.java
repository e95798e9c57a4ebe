// Stand-in for the Firebase Unity player activity (Unity and Firebase are not part of this build):
// a plain Activity.
package com.google.firebase;

import android.app.Activity;

/**
 * Unlike the Firebase class, this does not extend Unity's player activity.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
