/*
 * Runs the shared LauncherFlowCases against MainActivity, with PentaGamesNativeActivity and this
 * package's CustomDownloaderService and CustomAlarmReceiver as the classes those cases use.
 */
package com.bravoto.pentagamesnative;

import com.bravoto.pentagamesnative.obbManager.CustomAlarmReceiver;
import com.bravoto.pentagamesnative.obbManager.CustomDownloaderService;
import com.obtefen.testsupport.LauncherFlowCases;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older version's launcher, started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LauncherFlowCases {
    public MainActivityTest() {
        super(MainActivity.class, PentaGamesNativeActivity.class, CustomDownloaderService.class, CustomAlarmReceiver.class);
    }
}
