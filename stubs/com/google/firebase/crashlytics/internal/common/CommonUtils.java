package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for firebase-crashlytics' CommonUtils (not served): the emulator and root checks, read
 * from the build properties and the usual su locations.
 */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isEmulator(Context context) {
        return Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public static boolean isRooted(Context context) {
        boolean emulator = isEmulator(context);
        if (!emulator && Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        return !emulator && new File("/system/xbin/su").exists();
    }
}
