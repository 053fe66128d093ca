// Stand-in for the ad SDK's translucent activity that the finished download notification opens, written from its
// callers here: it starts the install through n2 and closes.
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tapsdk.tapad.model.entities.AdInfo;

import install.InstallCallbacks;
import n2.InstallControllerFactory;

import java.io.File;

public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    static InstallCallbacks.Listener listener;

    public static Intent getNewIntent(Context context, File file, AdInfo adInfo, InstallCallbacks.Listener listener) {
        Stub_Install_or_OpenApp_Translucent_Activity.listener = listener;
        return new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class)
                .putExtra("filePath", file.getAbsolutePath())
                .putExtra("ad", adInfo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallControllerFactory.create(this, new File(getIntent().getStringExtra("filePath")),
                (AdInfo) getIntent().getSerializableExtra("ad")).setListener(result -> {
            if (listener != null) {
                listener.onResult(result);
            }
            finish();
        });
    }
}
