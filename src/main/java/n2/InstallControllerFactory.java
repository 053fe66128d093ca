/*
 * Builds an InstallController, which launches the installer during construction; the AdInfo
 * argument is not used here.
 */
package n2;

import android.app.Activity;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class InstallControllerFactory {

    /**
     * 打开系统安装器安装 file，结果由 {@link InstallController#setListener} 给出
     */
    public static InstallController create(Activity activity, File file, AdInfo info) {
        return new InstallController(activity, file);
    }
}
