package com.zendeno.apps.myliveshapes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks for the settings screen.
 */
public class PermissionUtils {

    /**
     * Test if permission perm have been granted to app
     *
     * @param context    Context
     * @param permission Permission string
     * @return boolean True if permission successfully granted, false otherwise
     */
    public static boolean hasPermission(final Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if all required permissions list are granted
     *
     * @param context     Context
     * @param permissions array of permissions
     * @return boolean
     */
    public static boolean hasAllPermissions(final Context context, final String[] permissions) {
        // Any exception counts as not granted. An empty permissions array returns true.
        try {
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the array of grantResults of onRequestPermissionsResult method, means all items are granted.
     *
     * @param grantResults the int array
     * @return true if all are granted, false otherwise
     */
    public static boolean allGranted(int[] grantResults) {
        // Android delivers an empty grantResults when a request is interrupted, and that returns
        // true here.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
