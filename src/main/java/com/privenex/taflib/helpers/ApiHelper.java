/*
 * Returns true on API level 22 (LOLLIPOP_MR1) and later.
 */
package com.privenex.taflib.helpers;

import android.os.Build;

public class ApiHelper {
    public static boolean appsWatcherNeedsAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
