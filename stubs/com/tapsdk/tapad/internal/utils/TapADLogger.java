// Stand-in for the ad SDK's logger, written from its callers here: it writes to android.util.Log.
package com.tapsdk.tapad.internal.utils;

import android.util.Log;

public class TapADLogger {

    static final String TAG = "AdSdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
