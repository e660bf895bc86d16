/*
 * Static helpers that report free storage, install location and API level, plus one that blocks
 * its caller. Free disk space is read from the external-storage or data-partition StatFs,
 * depending on whether the package is flagged as installed on external storage. That flag is read
 * through UnityPlayer.currentActivity, so that activity must exist when GetFreeDiskSpace or
 * IsInstalledOnSdCard is called.
 */
package com.wellevex.skipbo.extendlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Utility {

    /**
     * Gets the available external memory.
     *
     * @return The available bytes, or -1 if external storage is not mounted
     */
    public static long getAvailableExternalMemorySize() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Both factors are longs, so the product is computed in 64 bits. For example,
            // 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes.
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * External storage available
     */
    public static boolean isExternalStorageAvailable() {

        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Gets the available internal memory.
     *
     * @return The available bytes
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Gets the free space on the storage the app is installed on.
     *
     * @return The free space in megabytes
     */
    public static long GetFreeDiskSpace() {
        if (IsInstalledOnSdCard()) {
            // Divides by 1024*1024 to turn bytes into whole megabytes. An unmounted external store
            // returns -1, and -1 / 1048576 is 0, so it reads as 0 MB.
            return Utility.getAvailableExternalMemorySize() / 1048576;
        } else {
            return Utility.getAvailableInternalMemorySize() / 1048576;
        }
    }

    /**
     * Blocks the calling thread for 1,000,000 ms, about 16.7 minutes, and returns 1 when the sleep
     * ends or is interrupted.
     */
    public static int MakeAnANR() {
        try {
            Thread.sleep(1000000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public static boolean IsInstalledOnSdCard() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // True only when the FLAG_EXTERNAL_STORAGE bit is set in the package's flags.
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                String filesDir = context.getFilesDir().getAbsolutePath();
                // Fallback when the package lookup fails: it guesses from the files directory path
                // and returns false whenever neither pattern matches or the lookup throws.
                if (filesDir.startsWith("/data/")) {
                    return false;
                } else if (filesDir.contains("/mnt/") || filesDir.contains("/sdcard/")) {
                    return true;
                }
            } catch (Throwable e1) {
            }
            return false;
        }
    }

    public static int GetAndroidAPILevelInt() {
        return Build.VERSION.SDK_INT;
    }


}
