// Stand-in for the ad SDK: it shows no ad content and reaches no server.
package com.qq.e.comm.managers;

public class GDTAdSdk {
    public interface GDTAdDialogActionCallBack {
        void onDialogResult(int dialogActionType);
    }

    public static GDTAdSdk getGDTAdManger() {
        return new GDTAdSdk();
    }

    // With no app to open or install, no dialog shows and the callback is not called.
    public void showOpenOrInstallAppDialog(GDTAdDialogActionCallBack callBack) {
    }
}
