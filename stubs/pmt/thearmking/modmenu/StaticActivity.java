// Stand-in for the overlay that FirstActivity starts first (not part of this build): it only logs.
package pmt.thearmking.modmenu;

import android.content.Context;
import android.util.Log;

public class StaticActivity {
    public static void Start(Context context) {
        Log.i("StaticActivity", "[StaticActivity.Start] " + context.getPackageName());
    }
}
