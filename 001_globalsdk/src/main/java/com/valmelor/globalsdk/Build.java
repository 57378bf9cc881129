/*
 * Holds the SDK's version name and numeric version code as fixed constants and hands them out
 * through static getters, so callers need no instance.
 */
package com.valmelor.globalsdk;

import androidx.annotation.Keep;

import com.valmelor.globalsdk.internal.PluginApi;

@SuppressWarnings("unused")
@PluginApi
@Keep
public final class Build {
    private static final String VERSION_NAME = "1.0.6";
    private static final int VERSION_CODE = 106;
    private static final String RELEASE_DATE = "2020-10-16";

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }
}
