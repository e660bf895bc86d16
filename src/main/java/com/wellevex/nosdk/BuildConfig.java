/*
 * The nosdk library's build constants. OmniPushSdkManager reads VERSION_CODE by reflection: below
 * 52 the push SDK sets itself up from the manifest when the app hands it the Application.
 */
package com.wellevex.nosdk;

public final class BuildConfig {
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "5.1.0";
}
