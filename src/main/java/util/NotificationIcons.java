/*
 * Looks the icon up by resource name at run time, so the host app can supply it without a
 * compile-time reference.
 */
package util;

import android.content.Context;

public class NotificationIcons {

    /**
     * 应用提供的 drawable/notification_icon，没有时为 0
     */
    public static int getSmallIcon(Context context) {
        return context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }
}
