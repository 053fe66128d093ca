// Stand-in for the ad SDK's Constants (values shared with the ad service), written from their callers here.
package com.tapsdk.tapad.constants;

public class Constants {

    public interface DownloadMessages {
        /**
         * 下载结束原因为此值时上报结束状态
         */
        String STATUS_REPORT_CAUSE = "status_report";
    }

    /**
     * download_cancelable_switch 为 DISABLED 时不许取消下载
     */
    public interface DownloadSwitch {
        int DISABLED = 0;
    }

    /**
     * download_cancelable_switch 为 ON 时通知栏有暂停与继续
     */
    public interface SwitchState {
        int ON = 1;
    }
}
