// Stand-in for the ad SDK's ApkInfoDetails (the APK details fetched from getDownloadInfoUrl), written from its callers here.
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class ApkInfoDetails {

    public List<ApkUrlInfo> apkUrlInfoList;
    public long size;
    public String md5;
    /**
     * 包名
     */
    public String identifier;
}
