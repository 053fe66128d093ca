/*
 * Starts the system package installer on an APK through a FileProvider content uri, then reports
 * once when the launching activity next resumes. The constructor launches right away and records
 * whether any activity accepted the intent. setListener then either answers false at once or waits
 * on application-wide lifecycle callbacks for this activity's resume.
 */
package n2;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 打开系统安装器安装一个 APK
 */
public class InstallController {

    public interface InstallListener {
        /**
         * @param result 安装器打开后是否已回到本页面
         */
        void onResult(boolean result);
    }

    final Activity activity;
    final boolean started;

    InstallController(Activity activity, File file) {
        this.activity = activity;
        // The authority is the package name plus .fileprovider, so the manifest must declare a
        // FileProvider with that authority whose paths cover the file's directory, or
        // getUriForFile throws IllegalArgumentException.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A missing installer activity is caught rather than thrown, so construction always
        // succeeds and the failure surfaces later through setListener.
        boolean started = true;
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            started = false;
        }
        this.started = started;
    }

    /**
     * 安装器关闭、页面回到前台时给出结果；安装器打不开时立即给出 false
     */
    public void setListener(final InstallListener listener) {
        if (!started) {
            listener.onResult(false);
            return;
        }
        // A resume of any other activity is ignored, and the callback unregisters itself on the
        // first match, so the listener fires at most once.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    // True means only that this activity came back to the foreground; whether the
                    // package was installed has to be checked separately.
                    listener.onResult(true);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }
}
