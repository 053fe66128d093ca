/*
 * Keeps the process-wide Context in a static field. getAppContext returns null until that field is
 * set.
 */
package app.core;

import android.content.Context;

/**
 * The application context, set once by MyApplication through the top-level appContext.
 */
public class AppContext {
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }
}
