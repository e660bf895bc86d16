/*
 * Checks which store Utility reads free space from, using the activity the engine would set and
 * Robolectric's fake file-system stats. The setup runs before each test, so every store size is
 * known in advance. The test then moves the app between the internal store, a mounted SD card and
 * an unmounted one.
 */
package com.wellevex.skipbo.extendlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Before
    public void startGame() {
        // the engine sets the activity the game runs in
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // 4096-byte blocks: 768 free blocks inside = 3 MB, 1280 on the external store = 5 MB
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096, 1000, 768);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 2000, 1280);
    }

    @Test
    public void freeSpaceComesFromTheStoreTheAppIsInstalledOn() {
        // The external store is mounted first so both sizes are readable; after that, only where
        // the app is installed decides which one GetFreeDiskSpace reports.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(Utility.IsInstalledOnSdCard());
        assertEquals(768L * 4096, Utility.getAvailableInternalMemorySize());
        assertEquals(1280L * 4096, Utility.getAvailableExternalMemorySize());
        assertEquals(3, Utility.GetFreeDiskSpace());
        assertEquals(Build.VERSION.SDK_INT, Utility.GetAndroidAPILevelInt());

        Activity game = UnityPlayer.currentActivity;
        // Setting FLAG_EXTERNAL_STORAGE on the activity's own package info is what makes
        // IsInstalledOnSdCard true. GetFreeDiskSpace then switches to the external store's 1280
        // blocks, giving 5.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertTrue(Utility.IsInstalledOnSdCard());
        assertEquals(5, Utility.GetFreeDiskSpace());

        // Unmounting makes the external size -1 while the app still counts as on the SD card, and
        // GetFreeDiskSpace then gives 0 rather than a negative count.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(-1, Utility.getAvailableExternalMemorySize());
        assertEquals(0, Utility.GetFreeDiskSpace());
    }
}
