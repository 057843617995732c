/*
 * Answers two questions about the host app through its PackageManager and permission checks: the
 * app's version name, and whether it holds either location permission. Both are stateless static
 * helpers that take the caller's Context.
 */
package com.localytics.androidx;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads what the app's own package declares and holds.
 */
final class AppUtils {
    private AppUtils() {
    }

    /**
     * The versionName of the app's package, or "" when it has none.
     */
    static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package data, since only versionName is read.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure maps to the same empty string as an unset versionName, so
            // callers only ever handle a non-null result.
            return "";
        }
    }

    /**
     * True when the app holds the fine or the coarse location permission.
     */
    static boolean hasLocationPermission(Context context) {
        // checkCallingOrSelfPermission also counts the calling process during IPC. Either grant is
        // enough, so an app holding only coarse location still reports true.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
