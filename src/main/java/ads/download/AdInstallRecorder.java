/*
 * Saves each installed ad app as packageName to trackId in the installed_ads store through the
 * shared INSTANCE. apply writes to disk in the background, and a repeated package keeps only its
 * latest trackId.
 */
package ads.download;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 记下已安装的广告应用：SharedPreferences 文件 installed_ads 中 包名 -> trackId
 */
public class AdInstallRecorder {

    static final AdInstallRecorder INSTANCE = new AdInstallRecorder();

    public static AdInstallRecorder getInstance() {
        return INSTANCE;
    }

    public void recordInstall(Context context, AdInfo info) {
        context.getSharedPreferences("installed_ads", Context.MODE_PRIVATE).edit()
                .putString(info.appInfo.packageName, info.trackId).apply();
    }
}
