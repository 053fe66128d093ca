/*
 * Reads the package name out of an APK on disk, then asks PackageManager whether a package with
 * that name is installed.
 */
package p3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {

    /**
     * @param uri APK 文件的 file uri
     * @return 该 APK 的包是否已安装
     */
    public static boolean isInstalled(Context context, Uri uri) {
        PackageManager manager = context.getPackageManager();
        // uri.getPath() must be a filesystem path, so only file uris work; an archive that cannot
        // be parsed gives null and so false.
        PackageInfo archive = manager.getPackageArchiveInfo(uri.getPath(), 0);
        try {
            return archive != null && manager.getPackageInfo(archive.packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
