package n2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 打开系统安装器安装一个 APK
 */
public class InstallController {

    public interface InstallListener {
        /**
         * @param result 安装器是否已打开
         */
        void onResult(boolean result);
    }

    final boolean started;

    InstallController(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean started = true;
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            started = false;
        }
        this.started = started;
    }

    public void setListener(InstallListener listener) {
        listener.onResult(started);
    }
}
