// Stand-in for the ad SDK: it shows no ad content and reaches no server.
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {
    public static void setNetworkLogDebug(boolean debug) {
    }

    /**
     * Does nothing here; the SDK's init sets it up with this app id and key.
     */
    public static void init(Context context, String appId, String appKey) {
    }

    public static void start() {
    }
}
