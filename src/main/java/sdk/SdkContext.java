/*
 * Holds one static application Context shared across the SDK; it stays null until something
 * assigns it.
 */
package sdk;

import android.content.Context;

public class SdkContext {

    /**
     * 应用上下文，由 ApkDownloader 创建时设置
     */
    public static Context appContext;
}
