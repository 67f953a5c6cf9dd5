package com.melvetro.ishowdrive.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }

    // The hidden setDataSource(Context, Uri, Map) overload exists from Froyo.
    public static boolean canSetHeadersByReflection() {
        return Build.VERSION.SDK_INT >= 8;
    }

    // Notifications carry action buttons from Jelly Bean.
    public static boolean isNotificationPauseSupported() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
