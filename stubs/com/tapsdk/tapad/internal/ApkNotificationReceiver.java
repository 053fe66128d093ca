// Stand-in for the ad SDK's receiver of the download notification's actions, written from its callers here.
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ads.download.ApkDownloader;
import downloadcore.ApkDownloaderRegistry;
import p3.RxBus;
import t2.EventMessage;

import java.util.Collections;

public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("notificaton_pause".equals(action) || "notificaton_delete".equals(action)) {
            ApkDownloader downloader = ApkDownloaderRegistry.getInstance().get(intent.getStringExtra("download_task_tag"));
            if (downloader != null) {
                downloader.cancelDownload();
            }
        } else if ("notificaton_resume".equals(action)) {
            RxBus.getDefault().post(new EventMessage(Collections.singletonMap("ad_info", intent.getSerializableExtra("ad"))));
        }
    }
}
