/*
 * Drives the download module through DownloadPresenter and ApkDownloader under Robolectric,
 * against one in-process HTTP server shared by all tests. The static block starts that server and
 * computes the sample APK's MD5 once. setUp gives each test a fresh activity, presenter and
 * cache-dir stats, and tearDown releases the presenter and clears the cached directory state. Each
 * test dispatches events, then await pumps the main looper on a simulated 50 ms clock while real
 * threads move bytes. Assertions read the callback log ev, the server's request log hits, posted
 * notifications and logged reports.
 */
package ads.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {
    static byte[] apk;
    static String md5, base;
    /**
     * Every request path the server sees, in arrival order; a CopyOnWriteArrayList because server
     * pool threads append while the test thread reads.
     */
    static final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * volatile so server threads see the test's changes; while true, a /slow transfer stalls after
     * its first part.
     */
    static volatile boolean hold;

    static {
        try (InputStream in = DownloadModuleTest.class.getResourceAsStream("/sample.apk")) {
            apk = in.readAllBytes();
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool serves each request on its own thread, so a stalled /slow transfer
            // does not block other requests.
            s.setExecutor(Executors.newCachedThreadPool());
            // /apk, /slow (the transfer stalls after 100 bytes while hold), /bad (wrong bytes), /d/<path> (details),
            // else 404; a Range "bytes=from-to" gets that part, as from an APK server
            s.createContext("/", x -> {
                String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
                hits.add(p);
                // Picks the body: the APK for /apk and /slow, an array of the same length without
                // the APK's bytes for /bad, a details JSON for /d/<path> whose one URL is base
                // plus the path after /d, and null, meaning 404, otherwise; for /d/apk the
                // substring is /apk, so the details point at base + /apk.
                byte[] b = p.equals("/apk") || p.equals("/slow") ? apk : p.equals("/bad") ? new byte[apk.length]
                    : p.startsWith("/d/") ? ("{\"apkUrlInfoList\":[{\"url\":\"" + base + p.substring(2) + "\",\"expire\":3600}],\"size\":"
                        + apk.length + ",\"md5\":\"" + md5 + "\",\"identifier\":\"com.example.sample\"}").getBytes() : null;
                try (OutputStream o = x.getResponseBody()) {
                    // By default the whole body is sent; with no body, to is -1.
                    int from = 0, to = b == null ? -1 : b.length - 1;
                    if (b != null && range != null) {
                        // For bytes=100- the split gives one element, so from is 100 and to stays
                        // at length - 1; for bytes=0-0 both are 0, one byte; an end past the body
                        // is clamped to length - 1.
                        String[] r = range.substring("bytes=".length()).split("-");
                        from = Integer.parseInt(r[0]);
                        to = r.length > 1 ? Math.min(Integer.parseInt(r[1]), to) : to;
                        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                    }
                    // 404 with length -1 sends no body; a ranged request gets 206 and length to -
                    // from + 1, so bytes=0-100 gets 101.
                    x.sendResponseHeaders(b == null ? 404 : range == null ? 200 : 206, b == null ? -1 : to - from + 1);
                    // Only /slow with more than 100 bytes to go sends a first 100-byte part before
                    // stalling; for every other path n is 0 and the whole range goes in the single
                    // write below.
                    int n = p.equals("/slow") && to - from > 100 ? 100 : 0;
                    if (b != null) o.write(b, from, n);
                    o.flush();
                    // The stall lasts while hold is true, but at most 600 × 50 ms, about 30 s,
                    // after which the rest is sent anyway.
                    for (int i = 0; n > 0 && hold && i < 600; i++) Thread.sleep(50);
                    if (b != null) o.write(b, from + n, to - from + 1 - n);
                } catch (Exception ignored) {
                }
            });
            s.start();
            // base is set only after start, and the /d/ branch reads it at request time, so
            // details URLs carry the real port.
            base = "http://127.0.0.1:" + s.getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Callback tokens in order: started, p followed by the percent, completed, failed, installed,
     * installFailed.
     */
    final List<String> ev = new ArrayList<>();
    ActivityController<Activity> ctl;
    Activity act;
    DownloadPresenter p;
    /**
     * Increments with each ad(), so ads built in one test get distinct appNames S0, S1 and so on.
     */
    int apps;

    // ApkDownloader and FileProvider keep the cache dir in statics, but each test has a new one
    static void forgetCacheDir() throws Exception {
        ApkDownloader.cachePath = null;
        // Reflection reaches FileProvider's private static sCache map; clearing it makes the next
        // uri lookup rebuild its paths against the new directory.
        Field c = FileProvider.class.getDeclaredField("sCache");
        c.setAccessible(true);
        ((Map<?, ?>) c.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first, so getCacheDirPath below resolves against this test's app directories.
        forgetCacheDir();
        hits.clear();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // a device has been up a while
        Robolectric.setupContentProvider(OkDownloadProvider.class); // as Android does at the app's start
        ctl = Robolectric.buildActivity(Activity.class).setup();
        act = ctl.get();
        // 100000 free blocks pass the space check before a download; otherFailuresAndInvalidFiles
        // registers zeros to make it fail.
        ShadowStatFs.registerStats(ApkDownloader.getCacheDirPath(act), 100000, 100000, 100000);
        // Each callback appends a short token to ev, e.g. onProgress(42) adds p42, so tests assert
        // on order and membership of strings.
        p = new DownloadPresenter(act, new DownloadPresenter.DownloadCallback() {
            public void onProgress(int n) { ev.add("p" + n); }
            public void onStarted() { ev.add("started"); }
            public void onCompleted() { ev.add("completed"); }
            public void onFailed() { ev.add("failed"); }
            public void onInstalled() { ev.add("installed"); }
            public void onInstallFailed() { ev.add("installFailed"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // hold is cleared before release, so a /slow transfer still stalled on a server thread
        // completes instead of waiting out its 30 s.
        hold = false;
        p.release();
        forgetCacheDir();
    }

    /**
     * Builds an ad for the sample APK with correct size and MD5, one ApkUrlInfo per path in the
     * given order, and a details URL of /d/apk; trackId t is what installed_ads later records.
     */
    AdInfo ad(String... paths) {
        AdInfo a = new AdInfo();
        a.trackId = "t";
        a.materialInfo.title = "Sample";
        a.appInfo.appName = "S" + apps++;
        a.appInfo.packageName = "com.example.sample";
        a.appInfo.apkSize = apk.length;
        a.appInfo.apkMd5 = md5;
        a.appInfo.getDownloadInfoUrl = base + "/d/apk";
        a.appInfo.apkUrls = new ArrayList<>();
        for (String path : paths) {
            ApkUrlInfo u = new ApkUrlInfo();
            u.url = base + path;
            u.expire = 3600;
            a.appInfo.apkUrls.add(u);
        }
        return a;
    }

    void await(BooleanSupplier c) throws InterruptedException {
        // At most 600 rounds, each advancing the main looper's clock by 50 ms and sleeping 50 ms
        // of real time, about 30 s in all; a final idle runs what is due, and the failure message
        // shows ev and hits.
        for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the clock runs as on a device
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ev + " " + hits, c.getAsBoolean());
    }

    // the paths asked for in order; OkDownload's trial requests ahead of a transfer count with it
    static List<String> requests() {
        List<String> r = new ArrayList<>();
        // Collapses only consecutive repeats: [/404, /404, /apk] becomes [/404, /apk], while a
        // return to an earlier path stays a new entry, as in /404, /d/404, /404.
        for (String h : hits) if (r.isEmpty() || !r.get(r.size() - 1).equals(h)) r.add(h);
        return r;
    }

    boolean has(String prefix) {
        // Prefix match, so has("p") is true after any progress token, since no other token starts
        // with p.
        return ev.stream().anyMatch(e -> e.startsWith(prefix));
    }

    void setSwitch(int v) {
        // commit writes synchronously, so the value is stored before the next event is dispatched.
        act.getSharedPreferences("ad_config", 0).edit().putInt("download_cancelable_switch", v).commit();
    }

    boolean reported(String field) {
        // Looks among AdSdk log lines for the report message and checks that the given field text
        // appears in one of them.
        return ShadowLog.getLogsForTag("AdSdk").stream().anyMatch(l -> l.msg.startsWith("report event 268435471") && l.msg.contains(field));
    }

    @Test
    public void startDownloadsFirstValidUnexpiredUrl() throws Exception {
        AdInfo a = ad("/old", "/404", "/apk");
        // The asserted requests show this first URL, with expire set to 1000000000, is never
        // fetched.
        a.appInfo.apkUrls.get(0).expire = 1_000_000_000;
        // The list becomes /old, null, /404, /apk, so a null entry must be passed over as well.
        a.appInfo.apkUrls.add(1, null);
        p.dispatchEvent(new DownloadPresenter.StartEvent(a));
        await(() -> ev.contains("completed"));
        assertEquals("started", ev.get(0));
        assertTrue(ev.contains("p100"));
        assertArrayEquals(apk, Files.readAllBytes(ApkDownloader.getDownloadFile(act, a).toPath()));
        // /404 is tried and fails, then /apk succeeds; the repeated trial requests collapse in
        // requests().
        assertEquals(Arrays.asList("/404", "/apk"), requests());
    }

    @Test
    public void codes0And7FallBackOnceToDetailsUrl() throws Exception {
        AdInfo a = ad("/old");
        a.appInfo.apkUrls.get(0).expire = 1_000_000_000;
        // A wrong package name; the details response replaces it with com.example.sample, as
        // asserted below.
        a.appInfo.packageName = "x";
        p.dispatchEvent(new DownloadPresenter.StartEvent(a));
        await(() -> ev.contains("completed"));
        assertEquals("com.example.sample", a.appInfo.packageName);
        // With its only URL passed over, the downloader fetches the details first and then the URL
        // they return.
        assertEquals(Arrays.asList("/d/apk", "/apk"), requests());

        ev.clear();
        hits.clear();
        // The details for /d/404 point back at /404, so after the first failure the single
        // fallback fails again and the run ends failed.
        AdInfo b = ad("/404");
        b.appInfo.getDownloadInfoUrl = base + "/d/404";
        p.dispatchEvent(new DownloadPresenter.RetryEvent(b)); // a StartEvent after COMPLETE reports nothing
        await(() -> ev.contains("failed"));
        assertEquals(Arrays.asList("/404", "/d/404", "/404"), requests());
        // The report logged for this failure names downloadWithOtherUrl as from_method.
        assertTrue(reported("from_method=downloadWithOtherUrl"));
    }

    @Test
    public void otherFailuresAndInvalidFiles() throws Exception {
        // Zero free blocks fail the space check before any request: error code 2 is reported and
        // the server log stays empty.
        ShadowStatFs.registerStats(ApkDownloader.getCacheDirPath(act), 0, 0, 0);
        p.dispatchEvent(new DownloadPresenter.StartEvent(ad("/apk")));
        await(() -> ev.contains("failed"));
        assertTrue(reported("error_code=2,"));
        assertTrue(hits.isEmpty());
        ShadowStatFs.registerStats(ApkDownloader.getCacheDirPath(act), 100000, 100000, 100000);

        List<String> codes = new ArrayList<>();
        // good lists /bad then /apk, so the wrong bytes are rejected and the next URL succeeds;
        // badMd5 has only /bad; badSize downloads the real APK but expects 100 bytes.
        AdInfo good = ad("/bad", "/apk"), badMd5 = ad("/bad"), badSize = ad("/apk");
        badSize.appInfo.apkSize = 100;
        ApkDownloader.DownloadCallback callback = new ApkDownloader.DownloadCallback() {
            public void onDownloadComplete(File file) { codes.add("ok"); }
            public void onProgress(int progress) { }
            public void onErrorException(int code, Exception ex) { codes.add("e" + code); }
            public void onErrorMessage(int code, String message) { }
        };
        // Each download waits for exactly one more code before the next starts, so codes follow
        // the order of the ads.
        for (AdInfo a : Arrays.asList(good, badMd5, badSize)) {
            ApkDownloader d = new ApkDownloader(act, a, false);
            d.setListener(callback);
            d.startDownload();
            int n = codes.size();
            await(() -> codes.size() > n);
        }
        ApkDownloader d = new ApkDownloader(act, good, false);
        d.setListener(callback);
        // Calls taskEnd directly with PRE_ALLOCATE_FAILED and no real transfer, to see which code
        // that cause maps to.
        d.downloadListener.taskEnd(new DownloadTask.Builder(base + "/apk", act.getCacheDir().getPath(), "f").build(),
            EndCause.PRE_ALLOCATE_FAILED, new IOException("no space"), new SpeedCalculator());
        await(() -> codes.size() > 3);
        // The MD5 and size mismatches both give code 0; the pre-allocation failure gives 5.
        assertEquals(Arrays.asList("ok", "e0", "e0", "e5"), codes);
        assertTrue(ApkDownloader.getDownloadFile(act, good).exists());
        // Rejected files are removed, while the good download stays on disk.
        assertFalse(ApkDownloader.getDownloadFile(act, badMd5).exists());
        assertFalse(ApkDownloader.getDownloadFile(act, badSize).exists());
    }

    Notification posted() {
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // null until the presenter's downloader has a notification, after which it is looked up by
        // notifyId in the shadow NotificationManager.
        return p.downloader.downloadNotification == null ? null : shadowOf(nm).getNotification(p.downloader.downloadNotification.notifyId);
    }

    View view(int id) {
        // Applies the posted RemoteViews into a throwaway parent, so its views can be read or
        // clicked.
        return posted().contentView.apply(act, new FrameLayout(act)).findViewById(id);
    }

    String text(int id) {
        // Empty text while nothing is posted, so await conditions can poll before the notification
        // exists.
        return posted() == null ? "" : ((TextView) view(id)).getText().toString();
    }

    @Test
    public void notificationShowsProgressPausedAndFinished() throws Exception {
        setSwitch(1);
        // Keeps /slow stalled after 100 bytes, so the notification stays in its in-progress state
        // long enough to inspect.
        hold = true;
        p.dispatchEvent(new DownloadPresenter.StartEvent(ad("/slow")));
        // Waits until C5 reads string j0, a space, a number and string t0.
        await(() -> text(R.id.C5).matches(act.getString(R.string.j0) + " \\d+" + act.getString(R.string.t0)));
        assertTrue(text(R.id.D5).matches("\\d+%"));
        // Kept so the next wait can tell when a different notification has replaced it.
        Notification progress = posted();
        // Clicking B1 should end the download as failed, replace the notification, and hide B1.
        view(R.id.B1).performClick();
        await(() -> ev.contains("failed") && posted() != progress);
        assertEquals(act.getString(R.string.i0), text(R.id.A5));
        assertEquals(View.GONE, view(R.id.B1).getVisibility());

        ev.clear();
        // Clicking C1 should start the download again, so the first new token is started; hold is
        // cleared right after so the transfer can finish.
        view(R.id.C1).performClick();
        hold = false;
        // Compared with ==, so the final notification must carry FLAG_AUTO_CANCEL and no other
        // flag.
        await(() -> ev.contains("completed") && posted().flags == Notification.FLAG_AUTO_CANCEL);
        assertEquals("started", ev.get(0));
        assertEquals(act.getString(R.string.h0), text(R.id.A5));
        // The notification's tap intent opens the stub activity, which must in turn start an
        // ACTION_VIEW activity.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        Activity s = Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, tap).setup().get();
        assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelRetryAndCancelAll() throws Exception {
        // With the switch at 1, a CancelEvent stops the running download and reports failed.
        setSwitch(1);
        hold = true;
        AdInfo a = ad("/slow");
        p.dispatchEvent(new DownloadPresenter.StartEvent(a));
        // Waits for the first progress token, so the cancel reaches a running transfer.
        await(() -> has("p"));
        p.dispatchEvent(new DownloadPresenter.CancelEvent());
        await(() -> ev.contains("failed"));

        ev.clear();
        // With the switch at 0 a CancelEvent has no visible effect: the retried download completes
        // and never reports failed.
        setSwitch(0);
        p.dispatchEvent(new DownloadPresenter.RetryEvent(a));
        await(() -> has("p"));
        p.dispatchEvent(new DownloadPresenter.CancelEvent());
        hold = false;
        await(() -> ev.contains("completed") || ev.contains("failed"));
        assertEquals("started", ev.get(0));
        assertFalse(ev.contains("failed"));

        ev.clear();
        hold = true;
        // Deleting the finished file gives the next retry something to transfer again.
        ApkDownloader.getDownloadFile(act, a).delete();
        p.dispatchEvent(new DownloadPresenter.RetryEvent(a));
        await(() -> has("p"));
        p.dispatchEvent(new CancelAllEvent()); // cancels, even when CancelEvent may not; then neither the end nor a resume reaches the callback
        ev.clear();
        // A resume broadcast to ApkNotificationReceiver restarts the transfer outside the
        // presenter; the wait below then expects A5 to show string i0 while ev stays empty.
        act.sendBroadcast(new Intent(act, ApkNotificationReceiver.class).setAction("notificaton_resume").putExtra("ad", a));
        hold = false;
        await(() -> act.getString(R.string.i0).equals(text(R.id.A5)));
        assertEquals(Collections.emptyList(), ev);
    }

    @Test
    public void installReportsInstalledOnlyWhenPackageIsInstalled() throws Exception {
        AdInfo a = ad("/apk");
        p.dispatchEvent(new DownloadPresenter.StartEvent(a));
        await(() -> ev.contains("completed"));
        File f = ApkDownloader.getDownloadFile(act, a);
        p.dispatchEvent(new DownloadPresenter.InstallEvent(a));
        Intent i = shadowOf(act).getNextStartedActivity();
        // The installer intent carries the APK MIME type and a uri ending in the downloaded file's
        // name.
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue(i.getData().getPath().endsWith("/" + f.getName()));
        // Resuming ends InstallController's wait; the package is not installed yet, so
        // installFailed is the last token.
        ctl.pause().resume();
        assertEquals("installFailed", ev.get(ev.size() - 1));

        PackageManager pm = act.getPackageManager();
        // Registers the archive's PackageInfo, so the package now counts as installed.
        shadowOf(pm).installPackage(pm.getPackageArchiveInfo(f.getPath(), 0));
        p.dispatchEvent(new DownloadPresenter.InstallEvent(a));
        ctl.pause().resume();
        assertEquals("installed", ev.get(ev.size() - 1));
        // installed_ads maps the package name to the ad's trackId, t from ad().
        assertEquals("t", act.getSharedPreferences("installed_ads", 0).getString("com.example.sample", null));
    }
}
