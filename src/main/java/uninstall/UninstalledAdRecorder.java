/*
 * Stores the record in the private uninstalled_ads preferences, and a later record for the same
 * package overwrites the path.
 */
package uninstall;

import android.content.Context;

import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import sdk.SdkContext;

/**
 * 记下已下载、还未安装的广告 APK：包名 -> 文件路径
 */
public class UninstalledAdRecorder {

    public static void record(UninstalledAdInfo info) {
        // SdkContext.appContext must be set first, or this throws NullPointerException; apply
        // writes to disk asynchronously.
        SdkContext.appContext.getSharedPreferences("uninstalled_ads", Context.MODE_PRIVATE).edit()
                .putString(info.adInfo.appInfo.packageName, info.path).apply();
    }
}
