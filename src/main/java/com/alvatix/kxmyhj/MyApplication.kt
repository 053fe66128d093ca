/*
 * Runs once per process at startup. It publishes the application context globally, gives WebView a
 * separate data directory in non-main processes, and then starts the TopOn ad SDK and the GDT
 * dialog call.
 */
package com.alvatix.kxmyhj

import android.app.Application
import android.os.Build
import android.webkit.WebView
import app.core.appContext
import com.anythink.core.api.ATSDK
import com.qq.e.comm.managers.GDTAdSdk

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code using appContext during the SDK calls below already has it.
        appContext = this

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            val packageName = packageName
            // From Android P, processes cannot share one WebView data directory, so every process
            // apart from the main one gets its own directory suffix.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

        ATSDK.setNetworkLogDebug(false)

        // 初始化 sdk
        ATSDK.init(
            applicationContext,
            "YOUR_TOPON_APP_ID",
            "YOUR_TOPON_APP_KEY"
        )
        ATSDK.start()

        GDTAdSdk.getGDTAdManger().showOpenOrInstallAppDialog(object :
            GDTAdSdk.GDTAdDialogActionCallBack {
            override fun onDialogResult(dialogActionType: Int) {
            }
        })
    }
}
