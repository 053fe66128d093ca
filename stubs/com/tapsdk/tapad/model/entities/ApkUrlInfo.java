// Stand-in for the ad SDK's ApkUrlInfo (one download address of an APK), written from its callers here.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class ApkUrlInfo implements Serializable {

    public String url;
    /**
     * 过期时间：Unix 秒，或小于 946656000 时为相对下载开始的秒数
     */
    public long expire;
    public int apkDownloadType = DownloadTypes.ApkDownloadType.ApkDownloadType_default;

    @Override
    public String toString() {
        return url;
    }
}
