/*
 * Answers, from the running device's SDK level, whether features introduced at Ice Cream Sandwich,
 * Froyo or Jelly Bean are available.
 */
package com.melvetro.ishowdrive.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isIceCreamSandwichOrLater() {
        // True on API level 14 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    // The hidden setDataSource(Context, Uri, Map) overload exists from Froyo.
    public static boolean canSetHeadersByReflection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    // Notifications carry action buttons from Jelly Bean.
    public static boolean isNotificationPauseSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
