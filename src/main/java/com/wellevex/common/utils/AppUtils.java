/*
 * Static helpers that inspect installed packages and the running process, and launch other apps,
 * store pages, browsers and scheme links with launch or implicit intents. Each launching method
 * builds an Intent and passes it to the wrapper at the end of the class, which logs the call
 * through the imported Logger, skips a null intent and then calls Context.startActivity. The
 * methods report failure in different ways: some return false, some only print the stack trace,
 * and the two-argument openApp throws on a null context. No state is kept between calls.
 */
package com.wellevex.common.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.safedk.android.utils.Logger;

import java.util.List;

/**
 * 应用工具类
 *
 */
public class AppUtils {

    /**
     * 获取当前进程名称
     */
    public static String getCurrentProcessName(Context context) {
        String currentProcessName;
        int pid = android.os.Process.myPid();
        // Starts from the package name, which is the default process name, so that value is
        // returned when the process list is unavailable or has no entry for this pid.
        currentProcessName = context.getPackageName();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
            if (processInfoList != null) {
                // Matching is by the pid from Process.myPid(), so the name returned belongs to the
                // calling process even when the app runs several processes.
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                    if (processInfo.pid == pid) {
                        currentProcessName = processInfo.processName;
                    }
                }
            }
        }

        return currentProcessName;
    }

    /**
     * 判断App是否安装
     *
     * @param pkName App包名
     * @return true 已经安装
     * @see PackageInfo
     */
    public static boolean checkAppInstalled(Context context, String pkName) {
        // A null context is logged and reported as not installed, while openApp throws for the
        // same input.
        if (context == null) {
            LogUtils.e("context is null!");
            return false;
        }
        if (TextUtils.isEmpty(pkName)) {
            return false;
        }
        // Compares every installed package name exactly against pkName; an empty list falls
        // through to false.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos.size() > 0) {
            for (PackageInfo packageInfo : packageInfos) {
                if (TextUtils.equals(pkName, packageInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 打开App
     *
     * @param context 上下文
     * @param pkName  应用包名
     */
    public static void openApp(Context context, String pkName) {
        // A null context throws, but an empty name or a package with no launch entry returns
        // silently, so the caller cannot tell whether anything opened.
        if (context == null) {
            throw new IllegalArgumentException("context is null!");
        }
        if (TextUtils.isEmpty(pkName)) {
            return;
        }
        Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(pkName);
        if (null == launcherIntent) {
            return;
        }
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, launcherIntent);
    }

    /**
     * 打开App
     *
     * @param pkName App包名
     * @param bundle 附加数据
     * @return 找不到启动Intent时返回false
     */
    public static boolean openApp(Context context, String pkName, Bundle bundle) {
        // Nothing checks context or name here, so callers must pass a non-null context; a missing
        // launch intent is reported as false.
        Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(pkName);
        if (null == launcherIntent) {
            return false;
        }
        // Extras are copied into the launch intent so that the target app receives them when it
        // starts.
        if (bundle != null) {
            launcherIntent.putExtras(bundle);
        }
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, launcherIntent);
        return true;
    }

    /**
     * 跳转到应用市场
     *
     * @param targetPackageName 应用包名
     * @param marketPackageName 应用市场包名
     */
    public static boolean goToMarket(Context context, String targetPackageName, String marketPackageName) {
        try {
            // The target package name is appended after id= without any encoding.
            Uri uri = Uri.parse("market://details?id=" + targetPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // A non-empty store package pins the intent to that store app; null or empty lets the
            // system pick any handler for market links.
            if (!TextUtils.isEmpty(marketPackageName)) {
                goToMarket.setPackage(marketPackageName);
            }
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, goToMarket);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 跳转到应用市场
     *
     * @param packageName 应用包名
     */
    public static boolean goToMarket(Context context, String packageName) {
        return goToMarket(context, packageName, null);
    }

    /**
     * 跳转到外部浏览器
     *
     * @param url 需要打开的url地址
     */
    public static void goToOutsideWeb(Context context, String url) {
        // If no browser is found, the trace is printed and the error swallowed; with no return
        // value the caller cannot detect it.
        try {
            Uri uri = Uri.parse(url);
            Intent openBrowser = new Intent(Intent.ACTION_VIEW, uri);
            openBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, openBrowser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取App的主Activity
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        // Looks up the app's own package first, and a failed lookup yields null.
        String packname = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return null;
        }
        // Queries MAIN/LAUNCHER activities limited to this package, logs each match at debug level
        // and returns the first one, or null when none resolves.
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageInfo.packageName);
        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(resolveIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            LogUtils.d("resolveInfo:" + resolveInfo);
        }
        ResolveInfo resolveinfo = resolveInfoList.isEmpty() ? null : resolveInfoList.iterator().next();
        return resolveinfo != null ? resolveinfo.activityInfo : null;
    }


    /**
     * 打开Scheme url
     */
    public static boolean openSchemeUrl(Context context, String schemeUrl) {
        try {
            Intent i = new Intent();
            i.setData(Uri.parse(schemeUrl));
            i.setAction(Intent.ACTION_VIEW);
            // setFlags replaces any existing flags rather than adding to them; any exception, such
            // as no handler for the scheme, becomes false.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * SafeDK包装的startActivity调用，intent为空时不执行
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        // The call is logged before the null check, so intents that are skipped for being null are
        // logged too.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
