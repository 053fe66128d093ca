// Stand-in for the ad SDK's DownloadTypes (kinds of APK download), written from its callers here.
package com.tapsdk.tapad.model.entities;

public interface DownloadTypes {

    interface ApkDownloadType {
        /**
         * 默认：预先分配文件长度
         */
        int ApkDownloadType_default = 0;
    }
}
