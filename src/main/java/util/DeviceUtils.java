/*
 * Small device queries: storage on the data partition, current connectivity, and two
 * notification-layout flags.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class DeviceUtils {

    /**
     * @return 数据分区的 {可用, 总共} 字节
     */
    public static long[] getMemorySizes() {
        File data = Environment.getDataDirectory();
        // Usable space counts only bytes this app may write, so it can be lower than the
        // partition's free space.
        return new long[]{data.getUsableSpace(), data.getTotalSpace()};
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 8.1 上自定义通知布局有问题的机型：目前没有
     */
    public static boolean hasOreoMr1CustomViewIssue() {
        // Always false.
        return false;
    }

    /**
     * 自定义通知布局有问题的机型：目前没有
     */
    public static boolean hasCustomViewIssue() {
        // Always false.
        return false;
    }
}
