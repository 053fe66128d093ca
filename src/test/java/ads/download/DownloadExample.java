/*
 * Runs one end-to-end download and install. A local HTTP server serves sample.apk, and an AdInfo
 * points at it with the matching size and MD5. DownloadPresenter is then driven with StartEvent
 * and later InstallEvent. The test pumps the main looper while the download runs on other threads.
 * It then plays the installer by registering the package with Robolectric's PackageManager and
 * pausing and resuming the activity. It prints instead of asserting, so it shows the flow and the
 * order of callbacks.
 */
package ads.download;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The download module's example (README): plays the caller, which hands DownloadPresenter an ad's
 * events, and the device, which serves the APK from 127.0.0.1 and installs what the installer is given.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void downloadAndInstall() throws Exception {
        byte[] apk;
        try (InputStream in = getClass().getResourceAsStream("/sample.apk")) {
            apk = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample.apk", exchange -> {
            // The exact byte count is sent as the content length, so the transfer size agrees with
            // apkSize.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();

        AdInfo ad = new AdInfo();
        ad.trackId = "example";
        ad.materialInfo.title = "Sample";
        ad.appInfo.appName = "Sample";
        ad.appInfo.packageName = "com.example.sample";
        ad.appInfo.apkSize = apk.length;
        // Formatted as util.FileUtils.getMd5 formats a digest, 32 lowercase hex digits, so an
        // intact download matches it.
        ad.appInfo.apkMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        ApkUrlInfo url = new ApkUrlInfo();
        url.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sample.apk";
        url.expire = 3600;
        ad.appInfo.apkUrls = new ArrayList<>();
        ad.appInfo.apkUrls.add(url);

        // Android creates the manifest's providers, OkDownload's among them, as the app starts; Robolectric doesn't.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // A device reports the free space of its cache dir.
        ShadowStatFs.registerStats(ApkDownloader.getCacheDirPath(activity), 100_000, 100_000, 100_000);

        // A one-element array lets the anonymous callback hand the outcome back to the test; the
        // last callback to fire wins.
        final String[] outcome = {null};
        DownloadPresenter presenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadCallback() {
            public void onProgress(int progress) { System.out.println("progress " + progress + "%"); }
            public void onStarted() { System.out.println("started " + url.url); }
            public void onCompleted() { outcome[0] = "completed"; System.out.println(outcome[0]); }
            public void onFailed() { outcome[0] = "failed"; System.out.println(outcome[0]); }
            public void onInstalled() { outcome[0] = "installed"; System.out.println(outcome[0]); }
            public void onInstallFailed() { outcome[0] = "install failed"; System.out.println(outcome[0]); }
        });
        presenter.dispatchEvent(new DownloadPresenter.StartEvent(ad));
        // Polls at most 200 times at 50 ms, about ten seconds, and stops at the first outcome;
        // idling the main looper each round delivers whatever the download posted to the main
        // thread.
        for (int i = 0; i < 200 && outcome[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("file " + ApkDownloader.getDownloadFile(activity, ad));

        // The presenter starts the installer during this call, so its intent is already recorded
        // on the shadow activity just below.
        presenter.dispatchEvent(new DownloadPresenter.InstallEvent(ad));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        System.out.println("installer " + installer);
        // The installer installs the package, and the user comes back to the activity.
        PackageInfo archive = activity.getPackageManager()
                .getPackageArchiveInfo(ApkDownloader.getDownloadFile(activity, ad).getPath(), 0);
        // Registering the archive's PackageInfo makes the package count as installed when it is
        // looked up by name.
        shadowOf(activity.getPackageManager()).installPackage(archive);
        // Pausing and then resuming fires onActivityResumed for this activity, which ends
        // InstallController's wait, so outcome should then read installed.
        controller.pause().resume();
        System.out.println("outcome: " + outcome[0]);
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
