/*
 * Reports whether the given runtime permission is currently granted, returning true only when
 * ContextCompat answers PERMISSION_GRANTED.
 */
package com.ralnoro.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class JurisdictionUtils {
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
