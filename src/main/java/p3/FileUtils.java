package p3;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtils {

    /**
     * 文件的 file uri（交给安装器的 content uri 由 n2.InstallController 生成）
     */
    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }
}
