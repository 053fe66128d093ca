/*
 * Drives the download and install of an ad's APK and reports progress and outcome to registered
 * DownloadCallback listeners. dispatchEvent turns user actions into start, retry, install, cancel
 * or cancel-all calls. startDownload creates an ApkDownloader whose callback stores progress and
 * moves the shared state through changeState, which notifies listeners. When that first download
 * fails with error code 7 or 0, downloadWithOtherUrl fetches fresh APK details and starts a second
 * downloader. An RxBus retry message whose trackId matches the current ad restarts the download,
 * and release() cancels every tracked downloader and ends both the RxBus subscription and pending
 * detail fetches.
 */
package ads.download;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import d1.ApiHelper;
import d1.Platform;
import h2.SwitchConfig;
import h3.MonitorReporter;
import i3.ReportHelper;
import k3.ErrorReportBuilder;
import n2.InstallController;
import n2.InstallControllerFactory;
import p3.ActivityUtils;
import p3.FileUtils;
import p3.PackageUtils;
import p3.RxBus;
import t2.EventMessage;

/**
 * 为下载模块树立。
 */
public class DownloadPresenter {

    public static final String TAG = "DownloadPresenter";
    /**
     * Used only by downloadWithOtherUrl to fetch replacement APK details.
     */
    public final ApiHelper apiHelper = new ApiHelper();
    /**
     * Held weakly, so get() can return null once the context is gone; that null is passed on as is
     * to ApkDownloader and ActivityUtils.
     */
    public WeakReference<Context> context;
    /**
     * The most recently created downloader; cancelDownload, the retry handler and every callback's
     * clearListener act on this field, not on the downloader that fired the callback.
     */
    public ApkDownloader downloader;
    /**
     * Every downloader that was started, including ones replaced by a fallback download, so
     * release can cancel all of them.
     */
    public final Set<ApkDownloader> downloaders = new HashSet<>();
    /**
     * Volatile so a write from one thread is seen by the others; changes go through changeState,
     * except for the reset to DEFAULT in restartDownload.
     */
    public volatile DownloadState state = DownloadState.DEFAULT;
    /**
     * Holds the detail-fetch subscriptions; clear() disposes them but leaves the container usable
     * for later fetches.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A plain list, so a listener added twice receives every callback twice.
     */
    public final List<DownloadCallback> listeners = new ArrayList<>();
    /**
     * Last percent reported; it keeps its value across restarts until the next onProgress.
     */
    public int progress = 0;
    /**
     * Set only after gotoInstall confirms that the package is installed.
     */
    public boolean installed = false;
    /**
     * 要接收的内容<code>RxBus</code>重试消息。
     */
    public Disposable retryDisposable = null;

    /**
     * 构造函数包含 下载
     *
     * @param context 上下文
     * @param listener 操纵状态的回调
     */
    public DownloadPresenter(Context context, final DownloadCallback listener) {
        this.context = new WeakReference<>(context);
        // The subscription sees every EventMessage on the default bus and lasts until release
        // disposes it.
        retryDisposable = RxBus.getDefault().toObservable(EventMessage.class)
            .subscribe(new Consumer<EventMessage>() {
                @Override
                public void accept(EventMessage eventMessage) throws Exception {
                    TapADLogger.d("retryDownload start");
                    try {
                        // Messages without an "ad_info" entry, or whose trackId differs from the
                        // current downloader's ad, are ignored.
                        if (eventMessage.getParams() != null && eventMessage.getParams()
                            .containsKey("ad_info")) {
                            AdInfo adInfo = (AdInfo) eventMessage.getParams().get("ad_info");
                            if (downloader != null && downloader.getAdInfo() != null
                                && downloader.getAdInfo().trackId != null && adInfo != null) {
                                if (downloader.getAdInfo().trackId.equals(adInfo.trackId)) {
                                    if (adInfo.appInfo != null) {
                                        String appName = adInfo.appInfo.appName;
                                        if (appName != null && appName.length() > 0) {
                                            TapADLogger.d(
                                                "retryDownload adInfo:[trackId=" + adInfo.trackId + ",appName=" + adInfo.appInfo.appName
                                                    + "]");
                                        }
                                    }
                                    // Restarts with the downloader's own AdInfo; apart from its
                                    // trackId, the AdInfo in the message is not used.
                                    restartDownload(downloader.getAdInfo());
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Catching here keeps a bad message, such as an "ad_info" value that is
                        // not an AdInfo, from escaping the consumer, which in RxJava would end the
                        // subscription.
                        String errorMessage =
                            "[cause=" + e.getCause() + ",message:" + e.getMessage();
                        TapADLogger.d("retryDownload error:" + errorMessage);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    // An error from the bus ends the subscription; it is only logged, so retry
                    // messages stop having any effect.
                    TapADLogger.d("receiver retry download error:" + (throwable != null ? throwable.getMessage() : "no error message"));
                }
            });
        // The constructor's listener is always first in the list.
        listeners.add(listener);
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * 释放使用的资源。
     */
    public final void release() {
        // Cancelling stops the downloads still running; detaching listeners stops late callbacks
        // from old downloaders reaching this presenter after release.
        for (ApkDownloader downloader : downloaders) {
            downloader.cancelDownload();
            downloader.clearListener();
        }
        downloaders.clear();
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        // After this, retry messages no longer restart anything; the listener list itself is left
        // as it is.
        if (retryDisposable != null && !retryDisposable.isDisposed()) {
            retryDisposable.dispose();
        }
    }

    /**
     * 构建 download url 打印列表。
     *
     * @param downloadUrls 下载链接
     *
     * @return 要打印的链接列表字符串
     */
    public final String buildUrlsString(List<ApkUrlInfo> downloadUrls) {
        // Appends each entry's toString with no separator: two entries A and B give "[AB]", an
        // empty list gives "[]", and a null list throws NullPointerException.
        StringBuilder urlsStringBuilder = new StringBuilder();
        urlsStringBuilder.append('[');
        for (int i = 0; i < downloadUrls.size(); i++) {
            urlsStringBuilder.append(downloadUrls.get(i));
        }
        urlsStringBuilder.append(']');
        return urlsStringBuilder.toString();
    }

    public enum DownloadState {
        DEFAULT, STARTED, COMPLETE, ERROR
    }

    /**
     * 获取启动方法名称，用于打印。
     *
     * @param usePackageName 为 true 时由 startDownload 发起
     *
     * @return 为 true 时方法名称为 {@link DownloadPresenter#startDownload}
     * 否则，它将是 {@link DownloadPresenter#downloadWithOtherUrl}
     */
    public final String getStartMethodName(boolean usePackageName) {
        // The name tags log lines and the fromMethod field of failure reports.
        return usePackageName ? "startDownload" : "downloadWithOtherUrl";
    }

    /**
     * 创建下载监听器 {@link ApkDownloader.DownloadCallback}.
     * 用于监听下载状态。
     *
     * @param usePackageName 为 true 时由 startDownload 发起。
     *
     * @return a new {@link ApkDownloader.DownloadCallback} instance.
     */
    public final ApkDownloader.DownloadCallback createDownloadListener(final AdInfo adInfo, final boolean usePackageName) {
        final String method = getStartMethodName(usePackageName);
        return new ApkDownloader.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                // The percentage received here is stored as progress and forwarded to each
                // listener's onProgress.
                TapADLogger.d(TAG + " " + method + " onProgress:" + percent);
                // Stored before listeners are called, so getProgress inside a listener already
                // returns the new percent.
                progress = percent;

                for (DownloadCallback listener : listeners) {
                    listener.onProgress(percent);
                }
            }

            @Override
            public void onErrorException(int errorCode, Exception e) {
                TapADLogger.e(
                    TAG + " " + method + " onFail:" + "(code:" + errorCode + ",e:" + (e != null ? e.getCause() : "") + ")");
                // 由 startDownload 发起且错误码为 7 或 0 时，改用其他下载地址
                if (!usePackageName
                        || (errorCode != 7
                               && errorCode != 0)) {
                    // Example: code 7 from the first download takes the fallback branch, while
                    // code 3 lands here; any code from the fallback downloader also lands here
                    // because usePackageName is false, so the fallback runs at most once per
                    // failure.
                    changeState(state, DownloadState.ERROR);
                    // Clearing the listener stops further callbacks from this download.
                    downloader.clearListener();
                } else {
                    // The failed downloader is detached first so it cannot report again; state
                    // stays STARTED through the fallback, so listeners see no onFailed in between.
                    downloader.clearListener();
                    downloadWithOtherUrl(adInfo);
                }
            }

            @Override
            public void onErrorMessage(int errorCode, String message) {
                // Only reports the failure; state changes come from onErrorException.
                reportDownloadFailure(adInfo, errorCode, message, method);
            }

            @Override
            public void onDownloadComplete(File file) {
                TapADLogger.d(TAG + " " + method + " onSuccess:" + file.getName());
                // Takes effect only when state is STARTED.
                changeState(state, DownloadState.COMPLETE);
                downloader.clearListener();
            }
        };
    }

    /**
     * 取消下载，开关禁用取消时不做处理。
     */
    public final void cancelDownload() {
        // Falls back to -1 when the switch is not set, so cancelling is allowed unless the value
        // equals DISABLED.
        int downloadCancelSwitch = SwitchConfig.getValue("download_cancelable_switch", Integer.class, -1);
        if (downloadCancelSwitch == Constants.DownloadSwitch.DISABLED) {
            return;
        }
        if (downloader != null) {
            // Only the current downloader is cancelled, and the state is not changed here.
            this.downloader.cancelDownload();
        }
    }

    /**
     * 更改下载状态并通知监听器。只允许
     * {@link DownloadState#DEFAULT} 或 {@link DownloadState#ERROR} 变为
     * {@link DownloadState#STARTED}，以及
     * {@link DownloadState#STARTED} 变为
     * {@link DownloadState#COMPLETE} 或
     * {@link DownloadState#ERROR}。
     *
     * @param current 当前状态。
     * @param target 预期 status {@link DownloadState}.
     */
    public final void changeState(DownloadState current, DownloadState target) {
        // Compares against the current argument rather than the field; callers pass this.state.
        // Any pair not listed, such as COMPLETE to STARTED or DEFAULT to ERROR, leaves the state
        // unchanged and notifies no one.
        if (current == DownloadState.DEFAULT) {
            if (target == DownloadState.STARTED) {
                state = target;

                for (DownloadCallback listener : listeners) {
                    listener.onStarted();
                }
            }
        } else if (current == DownloadState.STARTED) {
            if (target == DownloadState.COMPLETE) {
                state = target;

                for (DownloadCallback listener : listeners) {
                    listener.onCompleted();
                }
            } else if (target == DownloadState.ERROR) {
                state = target;

                for (DownloadCallback listener : listeners) {
                    listener.onFailed();
                }
            }
        } else if (current == DownloadState.ERROR) {
            // This transition is what lets a failed download be started again.
            if (target == DownloadState.STARTED) {
                state = target;

                for (DownloadCallback listener : listeners) {
                    listener.onStarted();
                }
            }
        }
    }

    /**
     * 设置上下文。传入的上下文将以{@link WeakReference}保存。
     *
     * @param context 上下文
     */
    public void setContext(Context context) {
        // Later downloaders and gotoInstall resolve this new context.
        this.context = new WeakReference<>(context);
    }

    /**
     * 添加监听器监控下载状态
     *
     * @param listener 监听器监控下载状态
     */
    public void addListener(DownloadCallback listener) {
        listeners.add(listener);
    }

    /**
     * Start download.
     */
    public final void startDownload(StartEvent event) {
        // Only STARTED blocks a new start; COMPLETE or ERROR lets it go ahead.
        if (this.state.equals(DownloadState.STARTED)) {
            TapADLogger.d("Download in progress. Pls not start multiple times");
            return;
        }

        // Start monitor URLs are reported on each start attempt, restarts included.
        MonitorReporter.getInstance().reportUrls(event.info.downloadStartMonitorUrls, null,
                event.info.getDownloadStartMonitorHeaderListWrapper());
        downloader = new ApkDownloader(context.get(), event.info, true);
        downloader.setListener(this.createDownloadListener(event.info, true));
        // Tracked so that release can cancel it later.
        downloaders.add(downloader);
        // Set to STARTED before the downloader runs, so a failure reported right away can still
        // move STARTED to ERROR and not be ignored as DEFAULT to ERROR.
        changeState(this.state, DownloadState.STARTED);
        downloader.startDownload();
    }

    /**
     * 分发下载事件。
     *
     * @param event 用户动作对应的 {@link DownloadEvent}
     */
    public void dispatchEvent(DownloadEvent event) {
        // Events of any other type are ignored.
        if (event instanceof StartEvent) {
            startDownload((StartEvent) event);
        } else if (event instanceof CancelAllEvent) {
            // Unlike CancelEvent, this ignores the cancel switch, cancels every tracked downloader
            // and stops retry handling.
            this.release();
        } else if (event instanceof InstallEvent) {
            gotoInstall(((InstallEvent) event).info);
        } else if (event instanceof RetryEvent) {
            // The restart resets state to DEFAULT first, so it goes ahead even while a download is
            // STARTED.
            restartDownload(((RetryEvent) event).info);
        } else if (event instanceof CancelEvent) {
            cancelDownload();
        }
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 安装。
     */
    public final void gotoInstall(AdInfo info) {
        Platform.init();
        // With no activity, nothing happens and no listener is notified.
        final Activity activity = ActivityUtils.getActivity(context.get());
        TapADLogger.d("gotoInstall internal");
        if (activity != null) {
            final File file = ApkDownloader.getDownloadFile(activity, info);
            // A missing file also returns silently, without onInstallFailed.
            if (!file.exists()) {
                return;
            }

            TapADLogger.d("gotoInstall internal:" + file.getAbsolutePath());
            InstallController installController =
                InstallControllerFactory.create(activity, file, info);
            // A null controller from the factory likewise ends the call with no callback.
            if (installController != null) {
                installController.setListener(new InstallController.InstallListener() {
                    @Override
                    public void onResult(boolean result) {
                        TapADLogger.d(TAG + " installController:" + result);

                        // A true result alone is not enough; the package check must also pass,
                        // otherwise listeners get onInstallFailed.
                        if (result) {
                            boolean installed =
                                PackageUtils.isInstalled(activity, FileUtils.getUri(activity, file));
                            if (installed) {
                                TapADLogger.d(TAG + " installController installed");
                                for (DownloadCallback listener : listeners) {
                                    listener.onInstalled();
                                }
                                AdInstallRecorder.getInstance().recordInstall(activity, info);
                                DownloadPresenter.this.installed = true;
                                return;
                            }
                        }

                        TapADLogger.d(TAG + " install fail");
                        for (DownloadCallback listener : listeners) {
                            listener.onInstallFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * 下载与安装状态的监听器
     */
    public interface DownloadCallback {
        void onProgress(int progress);

        void onStarted();

        void onCompleted();

        void onFailed();

        /**
         * 包已安装
         */
        void onInstalled();

        /**
         * 安装时出现故障
         */
        void onInstallFailed();
    }

    /**
     * Any exception, such as a null trackBackData or appInfo, is swallowed, so a failed report
     * never disturbs the download callbacks that call this method.
     */
    public final void reportDownloadFailure(AdInfo adInfo, int errorCode, String message, String method) {
        try {
            TapADLogger.d(TAG + " " + method + " onFail:" + "("
                + "\n" + "code:" + errorCode
                + "\n" + ",type:sdk_download"
                + "\n" + ",message:" + message
                + "\n" + ",mediaId:" + adInfo.mediaId
                + "\n" + ",spaceId:" + adInfo.spaceId
                + "\n" + ",trackId:" + adInfo.trackId
                + "\n" + ",requestId:" + adInfo.trackBackData.requestId
                + "\n" + ",requestUuid:" + adInfo.trackBackData.requestUUID
                + "\n" + ",fromMethod:" + method
                + "\n" + ",downloadUrls:" + buildUrlsString(adInfo.appInfo.apkUrls) + ")");

            ErrorReportBuilder builder = new ErrorReportBuilder();
            builder
                .mediaId(adInfo.mediaId)
                .spaceId(adInfo.spaceId)
                .errorCode(errorCode)
                .message(message)
                .requestId(adInfo.trackBackData.requestId)
                .requestUuid(adInfo.trackBackData.requestUUID)
                .trackId(adInfo.trackId)
                .fromMethod(method)
                .downloadUrls(buildUrlsString(adInfo.appInfo.apkUrls))
                .type("1")
                .sampleRatio(adInfo.sampleRatioDownload);
            // The report is sent under a fixed event id and carries the ad's download sample
            // ratio.
            ReportHelper.getInstance().forEvent(268435471).report(builder);
        } catch (Exception ignored) {
        }
    }

    public final void downloadWithOtherUrl(final AdInfo adInfo) {
        TapADLogger.d("download With OtherUrl");
        // The field is replaced before the details arrive, so a cancelDownload during the fetch
        // reaches this downloader before it has started.
        downloader = new ApkDownloader(context.get(), adInfo, true);

        // The details are fetched on the io scheduler and handled on the Android main thread.
        Disposable disposable = apiHelper.getApkDetails(adInfo.appInfo.getDownloadInfoUrl)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ApkInfoDetails>() {
                @Override
                public void accept(ApkInfoDetails apkInfoDetails) {
                    // Mutates the shared AdInfo, so later restarts and failure reports use the new
                    // URLs, size, MD5 and package name.
                    adInfo.appInfo.apkUrls = apkInfoDetails.apkUrlInfoList;
                    adInfo.appInfo.apkSize = apkInfoDetails.size;
                    adInfo.appInfo.apkMd5 = apkInfoDetails.md5;
                    adInfo.appInfo.packageName = apkInfoDetails.identifier;
                    downloader.setListener(DownloadPresenter.this.createDownloadListener(adInfo, false));
                    // Added to the set only once it starts; if the fetch fails, it is never
                    // tracked.
                    downloaders.add(downloader);
                    // State is normally still STARTED from the failed attempt, and STARTED to
                    // STARTED is not a listed transition, so listeners are not told again.
                    DownloadPresenter.this.changeState(DownloadPresenter.this.state, DownloadState.STARTED);
                    downloader.startDownload();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    TapADLogger.e(TAG + " " + "downloadWithOtherUrl" + " onFail:" + throwable.getMessage());
                    changeState(state, DownloadState.ERROR);
                    downloader.clearListener();
                }
            });
        // Kept so that release can dispose a fetch that is still pending.
        disposables.add(disposable);
    }

    /**
     * 广告下载状态。
     *
     * @return 当前状态
     */
    public DownloadState getState() {
        return state;
    }

    public final void restartDownload(AdInfo adInfo) {
        // Resetting directly bypasses changeState, so listeners get no notice of the reset, only
        // the onStarted from DEFAULT to STARTED that follows.
        this.state = DownloadState.DEFAULT;
        this.startDownload(new StartEvent(adInfo));
    }

    public static class StartEvent extends DownloadEvent {
        public AdInfo info;

        public StartEvent(AdInfo info) {
            this.info = info;
        }
    }

    public static class InstallEvent extends DownloadEvent {
        public AdInfo info;

        public InstallEvent(AdInfo info) {
            this.info = info;
        }
    }

    /**
     * Carries no payload; it cancels only the current downloader.
     */
    public static class CancelEvent extends DownloadEvent {
    }

    public static class RetryEvent extends DownloadEvent {
        public AdInfo info;

        public RetryEvent(AdInfo info) {
            this.info = info;
        }
    }
}
