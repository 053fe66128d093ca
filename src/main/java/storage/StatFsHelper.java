package storage;

import android.os.StatFs;

public class StatFsHelper {

    public static long getAvailableBytes(StatFs statFs) {
        return statFs.getAvailableBytes();
    }
}
