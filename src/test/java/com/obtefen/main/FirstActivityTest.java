/*
 * Runs every shared launcher case from LauncherFlowCases against FirstActivity, together with its
 * game activity, download service and alarm receiver. It adds one case of its own: a build whose
 * isBuildMadeForHuawei option reads "1" hands straight over to the game.
 */
package com.obtefen.main;

import com.obtefen.obbmanager.CustomAlarmReceiver;
import com.obtefen.obbmanager.CustomDownloaderService;
import com.obtefen.testsupport.LauncherFlowCases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obtefen.testsupport.AppTestSupport.build;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest extends LauncherFlowCases {
    public FirstActivityTest() {
        super(FirstActivity.class, CustomMainUnityActivity.class, CustomDownloaderService.class, CustomAlarmReceiver.class);
    }

    @Test
    public void huaweiBuildStartsTheGame() {
        assertGameStarted(build(FirstActivity.class, "isBuildMadeForHuawei", "1").setup().get());
    }
}
