// Stand-in for the ad SDK's AdInfo (one ad as the ad service delivers it), written from its callers here.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AdInfo implements Serializable {

    public AppInfo appInfo = new AppInfo();
    public String trackId;
    public long mediaId;
    public long spaceId;
    public TrackBackData trackBackData = new TrackBackData();
    public double sampleRatioDownload;
    public List<String> downloadStartMonitorUrls;
    public Map<String, String> downloadStartMonitorHeaders;
    public RenderStyles renderStyles = new RenderStyles();
    public MaterialInfo materialInfo = new MaterialInfo();

    public Map<String, String> getDownloadStartMonitorHeaderListWrapper() {
        return downloadStartMonitorHeaders;
    }

    public static class TrackBackData implements Serializable {
        public String requestId;
        public String requestUUID;
    }

    public static class RenderStyles implements Serializable {
        public int styleType;
    }

    public static class MaterialInfo implements Serializable {
        public String title;
    }
}
