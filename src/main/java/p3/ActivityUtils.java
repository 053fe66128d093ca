/*
 * Walks down the chain of ContextWrapper base contexts until it meets an Activity. A
 * ContextThemeWrapper around an Activity yields that Activity, while the application context
 * yields null.
 */
package p3;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {

    /**
     * @return context 本身或它包着的 Activity，没有时为 null
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
