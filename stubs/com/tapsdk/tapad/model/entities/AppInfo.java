// Stand-in for the ad SDK's AppInfo (the advertised app and its APK), written from its callers here.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.List;

public class AppInfo implements Serializable {

    /**
     * apkVerifyType 为 0 时校验大小与 md5
     */
    public interface ApkVerifyType {
        int APK_VERIFY_TYPE_NOT_VERIFY = 1;
    }

    public List<ApkUrlInfo> apkUrls;
    public int apkVerifyType;
    public String packageName;
    public String apkMd5;
    public String appName;
    public long apkSize;
    /**
     * 取 APK 详情（另一组下载地址）的 url
     */
    public String getDownloadInfoUrl;
    public ImageInfo appIconImage = new ImageInfo();

    public static class ImageInfo implements Serializable {
        public String imageUrl;
    }
}
