/*
 * Resolves names against the app's own package through getIdentifier; the two shorthands fix the
 * type.
 */
package com.wellevex.common.utils;

import android.content.Context;

/**
 * Looks resources up by name (0 when there is none).
 */
public class ResourceUtils {

    public static int getResId(Context context, String type, String name) {
        // getIdentifier takes the name first, then the type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, "drawable", name);
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, "style", name);
    }
}
