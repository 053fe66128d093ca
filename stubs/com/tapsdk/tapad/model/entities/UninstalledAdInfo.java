// Stand-in for the ad SDK's UninstalledAdInfo (a downloaded, not yet installed ad APK), written from its callers here.
package com.tapsdk.tapad.model.entities;

public class UninstalledAdInfo {

    public final AdInfo adInfo;
    public final String path;

    public UninstalledAdInfo(AdInfo adInfo, String path) {
        this.adInfo = adInfo;
        this.path = path;
    }
}
