package com.wellevex.common.utils;

import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * sharedPreference工具类
 *
 */
public class SpUtils {
    private static final String TAG = "SpUtils";
    /**
     * Every accessor opens the preferences file named after the package, using spMode. spMode
     * stays 0, the private mode, until init changes it.
     */
    private static String spName = TAG;
    private static int spMode;

    /**
     * 初始化
     *
     * @param sp_name 存储名字，不传则使用默认名字
     * @param mode    存储模式，不传则使用默认存储模式（私有）
     */
    @Deprecated
    public static void init(String sp_name, int mode) {
        spName = sp_name;
        // The mode is process-wide, so every later read and write uses it.
        spMode = mode;
    }

    /**
     * 保存字符型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putString(Context context, String key, String value) {
        if (context != null && key != null) {
            // apply() updates memory at once and writes the file in the background. A null context
            // or key only logs, and nothing is stored.
            context.getSharedPreferences(context.getPackageName(), spMode).edit().putString(key, value).apply();
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 保存int型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putInt(Context context, String key, int value) {
        if (context != null && key != null) {
            context.getSharedPreferences(context.getPackageName(), spMode).edit().putInt(key, value).apply();
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 保存float型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putFloat(Context context, String key, float value) {
        if (context != null && key != null) {
            context.getSharedPreferences(context.getPackageName(), spMode).edit().putFloat(key, value).apply();
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 保存long型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putLong(Context context, String key, long value) {
        if (context != null && key != null) {
            context.getSharedPreferences(context.getPackageName(), spMode).edit().putLong(key, value).apply();
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 保存boolean型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null && key != null) {
            context.getSharedPreferences(context.getPackageName(), spMode).edit().putBoolean(key, value).apply();
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 保存string Set型数据 Android 3.0(API level 11)
     *
     * @param context 上下文
     * @param key     key值
     * @param value   value值
     */
    public static void putStringSet(Context context, String key, Set<String> value) {
        if (context != null && key != null) {
            // A null or empty set is not stored, so any existing value under the key stays
            // unchanged.
            if (value != null && !value.isEmpty()) {
                context.getSharedPreferences(context.getPackageName(), spMode).edit().putStringSet(key, value).apply();
            } else {
                Log.e(TAG, "StringSet为空");
            }
        } else {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
        }
    }

    /**
     * 获取字符型数据
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static String getString(Context context, String key, String value) {
        if (context != null && key != null) {
            // Reading a key stored with a different type throws ClassCastException.
            return context.getSharedPreferences(context.getPackageName(), spMode).getString(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            // With a null context or key, the caller's default comes back unchanged.
            return value;
        }
    }

    /**
     * 获取字符型数据(无默认值)
     *
     * @param context 上下文
     * @param key     key值
     */
    public static String getString(Context context, String key) {
        // A missing key reads as an empty string, so it cannot be told apart from a stored empty
        // string.
        return getString(context, key, "");
    }

    /**
     * 获取整型数值
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static int getInt(Context context, String key, int value) {
        if (context != null && key != null) {
            return context.getSharedPreferences(context.getPackageName(), spMode).getInt(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            return value;
        }
    }

    /**
     * 获取整型数值(无默认值)
     *
     * @param context 上下文
     * @param key     key值
     */
    public static int getInt(Context context, String key) {
        // A missing key reads as 0, the same as a stored 0.
        return getInt(context, key, 0);
    }

    /**
     * 获取float型数值
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static float getFloat(Context context, String key, float value) {
        if (context != null && key != null) {
            return context.getSharedPreferences(context.getPackageName(), spMode).getFloat(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            return value;
        }
    }

    /**
     * 获取float型数值（无默认值）
     *
     * @param context 上下文
     * @param key     key值
     */
    public static float getFloat(Context context, String key) {
        return getFloat(context, key, 0f);
    }

    /**
     * 获取long型数值
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static long getLong(Context context, String key, Long value) {
        if (context != null && key != null) {
            return context.getSharedPreferences(context.getPackageName(), spMode).getLong(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            return value;
        }
    }

    /**
     * 获取long型数值
     *
     * @param context 上下文
     * @param key     key值
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    /**
     * 获取布尔型数值
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static boolean getBoolean(Context context, String key, Boolean value) {
        if (context != null && key != null) {
            return context.getSharedPreferences(context.getPackageName(), spMode).getBoolean(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            return value;
        }
    }

    /**
     * 获取布尔型数值
     *
     * @param context 上下文
     * @param key     key值
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    /**
     * 获取StringSet类型数值
     *
     * @param context 上下文
     * @param key     key值
     * @param value   默认值
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> value) {
        if (context != null && key != null) {
            return context.getSharedPreferences(context.getPackageName(), spMode).getStringSet(key, value);
        } else {
            Log.e(TAG, "context或key参数不能为空！");
            return value;
        }
    }

    /**
     * 获取StringSet类型数值
     *
     * @param context 上下文
     * @param key     key值
     */
    public static Set<String> getStringSet(Context context, String key) {
        // A missing key returns null, not an empty set.
        return getStringSet(context, key, null);
    }

    /**
     * 清除存储的数据
     *
     * @param context 上下文
     */
    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        // This removes every key in the package-named file, including keys written by other
        // callers.
        context.getSharedPreferences(context.getPackageName(), spMode).edit().clear().apply();
    }
}
