/*
 * Downloads an ad's APK with OkDownload and reports the outcome to a DownloadCallback on the main
 * thread. It works through the ad's URL list in order until one yields a file that passes the size
 * and MD5 checks. startDownload removes a stale cached APK, picks the next unexpired URL and
 * checks network and storage on an IO thread. It then builds a task in initTask and hands it, with
 * downloadListener, to the shared DownloadManager. The listener turns OkDownload progress and end
 * causes into Handler messages: errors move on through requestNextUrl, and a completed task is
 * validated in onTaskEnded. A one-second Timer counts ticks without progress and cancels a stalled
 * task; urlIndex, idleCount, timerRunning and connectState are shared between these callbacks.
 */
package ads.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.DownloadTypes;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import downloadcore.ApkDownloaderRegistry;
import downloadcore.ListenerManager;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import app.ad.notify.DownloadNotification;
import sdk.SdkContext;
import uninstall.UninstalledAdRecorder;
import util.DeviceUtils;
import util.FileUtils;
import util.HttpConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载广告的 APK 文件
 */
public class ApkDownloader {

	/**
	 * ApkDownloader tag 名
	 */
	public static final String TAG = "APKDownload";

	/**
	 * 下载器状态，各种状态变量
	 */
	public static final int STATE_IDLE = 0;
	/**
	 * The int constructor turns this mode into isSilent = true; startDownload also checks mode
	 * directly, doing nothing when an identical task is already pending or running.
	 */
	public static final int MODE_SILENT = 1;

	/**
	 * Handler 消息类型
	 */
	public static final int MSG_SUCCESS = 1;
	/**
	 * For this type, arg1 holds the error code and obj holds an Exception or null. The codes used
	 * are 0 (no valid URL after validation), 1 (no network), 4 (busy), 5 (pre-allocation failed),
	 * 6 (cancelled) and 7 (other error).
	 */
	public static final int MSG_ERROR_CODE = -1;
	/**
	 * arg1 is a percentage: the listener caps it at 99, and only dealMessage sends 100, after the
	 * file has been checked.
	 */
	public static final int MSG_PROGRESS = 2;
	/**
	 * obj must be a String; the handler forwards it through onErrorMessage with the code 3 rather
	 * than with arg1.
	 */
	public static final int MSG_STATUS = 3;

	/**
	 * Index in adInfo.appInfo.apkUrls where nextValidUrl starts scanning. nextValidUrl sets it to
	 * the URL it picks, and requestNextUrl bumps it first so that a failed URL is never picked
	 * again.
	 */
	public int urlIndex = 0;
	/**
	 * Replaced on every initTask call, so the timer, getTaskExtra and cancelDownload always act on
	 * the most recently built task.
	 */
	public DownloadTask downloadTask;
	/**
	 * When true, startDownload creates the notification and attaches it as an extra listener
	 * before the task starts.
	 */
	public boolean isSilent = false;
	public int mode = 0;
	/**
	 * Created lazily by initDownloadNotification, so it stays null unless the silent path has run.
	 */
	public DownloadNotification downloadNotification;
	public DownloadListener4WithSpeed downloadListener;
	public final AdInfo adInfo;
	public DownloadCallback callback;

	/**
	 * Epoch seconds at construction; nextValidUrl adds this to small expire values to turn them
	 * into absolute times.
	 */
	public final long startTimeSeconds = System.currentTimeMillis() / 1000;

	/**
	 * 下载状态回调接口
	 */
	public interface DownloadCallback {

		/**
		 * Receives the file path that the task reported, only after checkFileValid has accepted
		 * it.
		 */
		void onDownloadComplete(File file);

		void onProgress(int progress);

		/**
		 * For every error, onErrorMessage is called first and then this method, with the same
		 * code.
		 */
		void onErrorException(int code, @Nullable Exception ex);

		void onErrorMessage(int code, String message);
	}

	/**
	 * 设置监听器
	 *
	 * @param apkDownloadListener 监听器
	 */
	public void setListener(DownloadCallback apkDownloadListener) {
		TapADLogger.d("ApkDownload set listener");
		this.callback = apkDownloadListener;
	}

	/**
	 * A new Timer is created each time startProgressTimer starts a watch, and it is cancelled by
	 * taskEnd or by its own tick.
	 */
	public Timer progressTimer;
	/**
	 * Guards startProgressTimer, which is called on every progress callback, so only one timer
	 * runs at a time.
	 */
	public final AtomicBoolean timerRunning = new AtomicBoolean(false);
	/**
	 * Counts one-second ticks since the last progress callback. The timer increments it, progress
	 * resets it, and the task is cancelled once it exceeds 5.
	 */
	public final AtomicInteger idleCount = new AtomicInteger(0);

	/**
	 * 是否连接上文件服务器
	 */
	public final AtomicInteger connectState = new AtomicInteger(0);

	/**
	 * 应用上下文
	 */
	public final Context appContext;

	/**
	 * 定义主线程执行带来的 Handler
	 * 用于 APK 下载过程中信息的回调处理
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper()) {

		// Runs on the main looper, so every DownloadCallback method is called on the main thread,
		// whichever thread posted the message.
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			// With no callback, for example after clearListener, messages are dropped without
			// being queued for later.
			if (callback == null) {
				TapADLogger.d("APKDownload download " + what + " apkDownloadListener is null");
				return;
			}
			switch (msg.what) {
				case MSG_SUCCESS:
					String downloadFilePath = (String) msg.obj;
					File downloadFile = new File(downloadFilePath);
					callback.onDownloadComplete(downloadFile);
					TapADLogger.d("ApkDownload handleMessage DOWNLOAD_SUCCESS");
					break;
				case MSG_ERROR_CODE:
					// Exceptions thrown by either callback method are swallowed so that they do
					// not escape the Handler.
					try {
						int errorCode = msg.arg1;
						// Every MSG_ERROR_CODE sender in this class puts an Exception or null in
						// obj, so this cast holds for them.
						Exception exception = (Exception) msg.obj;
						String className = "no exception class";
						if (msg.obj != null) {
							className = msg.obj.getClass().getName();
						}
						String exceptionMsg = "no exception message";
						if (exception != null) {
							exceptionMsg = exception.getMessage();
						}
						String message = "message:" + exceptionMsg + ",class:" + className;
						callback.onErrorMessage(errorCode, message);
						callback.onErrorException(errorCode, exception);
					} catch (Throwable ignore) {

					}
					break;
				case MSG_PROGRESS:
					int percent = msg.arg1;
					callback.onProgress(percent);
					break;
				// Only a String obj is forwarded; any other obj is ignored.
				case MSG_STATUS: {
					if (msg.obj instanceof String) {
						String reason = (String) msg.obj;
						callback.onErrorMessage(MSG_STATUS, reason);
					}
				}
				default:
					break;
			}

		}
	};

	/**
	 * Measures free space with StatFs on the cache directory. If that throws (for example when no
	 * cache path could be resolved), it falls back to the first value of
	 * DeviceUtils.getMemorySizes().
	 */
	public final long getFreeSpaceBytes() {
		long freeSize = 0;
		try {
			StatFs statFs = new StatFs(getCacheDirPath(appContext));
			freeSize = Util.getFreeSpaceBytes(statFs);
			TapADLogger.d("APKDownload getFreeSpaceBytes from statFs:" + freeSize);
		} catch (Throwable ignore) {
			freeSize = DeviceUtils.getMemorySizes()[0];
			TapADLogger.d("APKDownload getFreeSpaceBytes from memory:" + freeSize);
		}
		return freeSize;
	}

	/**
	 * Needs initTask to have run, because downloadTask is null before then; the tag is the name
	 * from buildFileName.
	 */
	public Object getTaskExtra() {
		return downloadTask.getTag();
	}

	/**
	 * Idempotent: the notification is built and initialised only once per downloader.
	 */
	public final void initDownloadNotification(Context context) {
		if (downloadNotification == null) {
			downloadNotification = new DownloadNotification(context, adInfo);
			downloadNotification.initNotification();
		}
	}

	@Nullable
	public final ApkUrlInfo nextValidUrl() {
		ApkUrlInfo result = null;
		List<ApkUrlInfo> apkUrlInfoList = adInfo.appInfo.apkUrls;
		if (apkUrlInfoList == null || apkUrlInfoList.isEmpty()) {
			return result;
		}
		extractValidUrls(apkUrlInfoList);
		for (int index = urlIndex; index < apkUrlInfoList.size(); index++) {
			if (apkUrlInfoList.get(index) == null) {
				continue;
			}
			long expireTime = apkUrlInfoList.get(index).expire;
			// Example: with startTimeSeconds = 1000 and expire = 600, the expiry becomes 1600, so
			// the URL is usable while the current epoch second is below 1600.
			if (expireTime < 946656000) {
				// 说明为相对时间，单位为秒
				expireTime += startTimeSeconds;
			}
			// The comparison is strict: a URL whose expiry equals the current second is treated as
			// expired.
			if (expireTime > System.currentTimeMillis() / 1000) {
				result = apkUrlInfoList.get(index);
				urlIndex = index;
				break;
			}
		}
		return result;
	}

	/**
	 * Sets SdkContext.appContext, which startDownload later passes to findCachedFile, and fills
	 * the static cachePath early.
	 */
	public final void initCacheDir(Context context) {
		SdkContext.appContext = context.getApplicationContext();
		getCacheDirPath(context);
	}

	/**
	 * Mode-based constructor: mode MODE_SILENT also sets isSilent, and any other mode leaves
	 * isSilent false.
	 */
	public ApkDownloader(@NonNull Context context,
	                     @NonNull AdInfo adInfo,
	                     int mode) {
		this.adInfo = adInfo;
		if (mode == MODE_SILENT) {
			isSilent = true;
		}
		this.mode = mode;
		this.appContext = context.getApplicationContext();
		initCacheDir(context);
		initListener();
	}

	/**
	 * Leaves mode at 0, so in startDownload's same-task branch this downloader always reattaches
	 * its listener instead of returning silently.
	 */
	public ApkDownloader(@NonNull Context context,
	                     @NonNull AdInfo adInfo,
	                     boolean isSilent) {
		this.adInfo = adInfo;
		this.isSilent = isSilent;
		this.appContext = context.getApplicationContext();
		initCacheDir(context);
		initListener();
	}

	/**
	 * Static, so every downloader shares it; initTask uses it directly as the download directory.
	 */
	public static String cachePath = null;

	/**
	 * Resolves the directory once: the external cache dir first, then the external files dir. If
	 * both are null, cachePath stays null, this returns null and the lookup is retried on the next
	 * call.
	 */
	public static String getCacheDirPath(Context context) {
		if (TextUtils.isEmpty(cachePath)) {
			String cache;
			File cacheDir = context.getApplicationContext().getExternalCacheDir();
			if (cacheDir == null) {
				File baseFile = context.getApplicationContext().getExternalFilesDir(null);
				if (baseFile != null) {
					cache = baseFile.getAbsolutePath();
					cachePath = cache;
				}
			} else {
				cache = context.getApplicationContext().getExternalCacheDir().getAbsolutePath();
				cachePath = cache;
			}
		}

		return cachePath;
	}

	/**
	 * 初始化监听器
	 * 状态码出现在监听器中
	 */
	public final void initListener() {
		// Idempotent: both constructors call this, and an existing listener is kept.
		if (downloadListener != null) {
			return;
		}

		downloadListener = new DownloadListener4WithSpeed() {

			@Override
			public void taskStart(@NonNull DownloadTask task) {

			}

			@Override
			public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {

			}

			@Override
			public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
				// Flips 0 to 1 on the first completed connection. The value is reported in the
				// cancel message to show whether the file server was ever reached.
				if (connectState.get() == 0) {
					connectState.set(1);
				}
			}

			@Override
			public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
				// Without a known total length the callback returns early, leaving idleCount
				// unreset, so the watchdog can still time out the task.
				long fileTotalLength = 0;

				if (task.getInfo() != null) {
					fileTotalLength = task.getInfo().getTotalLength();
					TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + fileTotalLength + " currentOffset = " + currentOffset);
				}
				if (fileTotalLength == 0) {
					return;
				}
				// Any real progress resets the idle counter, which keeps the watchdog from
				// cancelling an active download.
				idleCount.set(0);

				// 当前的下载字节

				int progress = (int) (currentOffset * 100 / fileTotalLength);
				// 最大下载进度不能超过 99
				progress = Math.min(99, progress);

				// Example: 5,000,000 of 10,000,000 bytes gives 50. A finished 10,000,000 gives
				// 100, which is capped to 99, so 100 only arrives after validation.
				Message message = mainHandler.obtainMessage();
				message.what = MSG_PROGRESS;
				message.arg1 = progress;

				mainHandler.sendMessage(message);
				// Called on every progress event; timerRunning makes every call after the first a
				// no-op while the timer lives.
				startProgressTimer();
				TapADLogger.d("APKDownload download progress " + progress + "%  task name = " + task.getFilename() + " listener = " + downloadListener.hashCode());
			}

			@Override
			public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
			}

			@Override
			public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
			}

			@Override
			public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
			}

			@Override
			public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
				//将真实原因记录下来
				TapADLogger.d("APKDownload task end name= " + task.getFilename() + " state = " + cause + " realCause = " + (realCause == null ? "" : realCause.getMessage()));
				// The watchdog is stopped before the end cause is reported, so it cannot cancel a
				// task that has already ended.
				timerRunning.set(false);
				idleCount.set(0);
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				Message message = mainHandler.obtainMessage();
				if (cause == EndCause.SAME_TASK_BUSY) {
					TapADLogger.d("APKDownload set SAME_TASK_BUSY message 0");
					message.what = MSG_ERROR_CODE;
					message.arg1 = 4;
					message.obj = realCause;
				} else if (cause == EndCause.ERROR) {
					TapADLogger.d("APKDownload set ERROR message 0");
					// 网络可用时尝试下一个地址
					if (DeviceUtils.isNetworkAvailable(appContext)) {
						if (requestNextUrl()) {
							return;
						} else {
							message.what = MSG_ERROR_CODE;
							message.arg1 = 7;
							message.obj = realCause;

						}
					} else {
						TapADLogger.d("APKDownload download fail error :  network error");

						message.what = MSG_ERROR_CODE;
						message.arg1 = 1;
						message.obj = new RuntimeException("network is disconnected");
					}
				} else if (cause == EndCause.FILE_BUSY) {
					TapADLogger.d("APKDownload set FILE_BUSY message");
					message.what = MSG_ERROR_CODE;
					message.arg1 = 4;
					message.obj = realCause;

				} else if (cause == EndCause.COMPLETED) {
					TapADLogger.d("APKDownload download complete");
					onTaskEnded(task, cause, realCause);
					return;
				} else if (cause == EndCause.CANCELED) {
					TapADLogger.d("APKDownload set cancel message");
					message.what = MSG_ERROR_CODE;
					message.arg1 = 6;
					// Also raised when the watchdog or cancelDownload cancels the task.
					message.obj = new Exception("User cancel:(has_connected_file_server=" + connectState.get() + ")");
				} else if (cause == EndCause.PRE_ALLOCATE_FAILED) {
					TapADLogger.d("APKDownload set pre allocate failed message");
					message.what = MSG_ERROR_CODE;
					message.arg1 = 5;
					String details = "no details info";
					// realCause may be null for this cause, so the details fall back to a fixed
					// text.
					if (realCause != null) {
						details = "cause:" + realCause.getCause() + ",message:" + realCause.getMessage();
					}

					message.obj = new RuntimeException(details);
				} else {
					message.what = MSG_ERROR_CODE;
					message.arg1 = 7;
					message.obj = realCause;
				}

				// Listeners are registered again with the shared manager after every reported end,
				// so later events for the same task still reach this downloader and its
				// notification.
				mainHandler.sendMessage(message);
				DownloadManager.getInstance().addListener(task, downloadListener);
				DownloadManager.getInstance().addListener(task, downloadNotification);
			}
		};
	}

	/**
	 * 启动定时器
	 * 下载进度长时间无变化时取消任务
	 */
	public final void startProgressTimer() {
		// Starts a one-second watchdog that cancels the task once it has gone without progress for
		// about seven ticks.
		if (timerRunning.get()) {
			return;
		}
		timerRunning.set(true);
		progressTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// When the task is no longer running with this listener, the timer stops itself
				// and resets its state, so a later progress event can start a new one.
				if (!DownloadManager.getInstance().isTaskRunning(downloadTask, downloadListener)) {

					progressTimer.cancel();
					timerRunning.set(false);
					idleCount.set(0);
					return;
				}
				// Trace: ticks 1 to 6 raise idleCount from 0 to 6, and tick 7 sees 6 > 5 and
				// cancels. That is about seven seconds after the last progress event.
				if (idleCount.get() > 5) {
					TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
					// The cancel goes through OkDownload's dispatcher, so taskEnd later fires with
					// CANCELED and reports code 6.
					OkDownload.with().downloadDispatcher().cancel(downloadTask.getId());
					timerRunning.set(false);
					idleCount.set(0);
					progressTimer.cancel();
					return;
				}
				idleCount.set(idleCount.get() + 1);
			}
		};
		// The first tick fires one second after scheduling and then every second.
		progressTimer.schedule(timerTask, 1000L, 1000L);
	}

	/**
	 * Later Handler messages are dropped, but the download itself keeps running.
	 */
	public void clearListener() {
		callback = null;
	}

	/**
	 * 使用指定的 url 发起下载
	 *
	 * @param apkUrlInfo 自定义的包装类
	 * @return true 任务需要异步执行 false 相同任务正在执行，不用异步执行
	 */
	public final boolean initTask(ApkUrlInfo apkUrlInfo) {
		// The file is saved as cachePath plus buildFileName(adInfo). Progress callbacks are at
		// least 1000 ms apart, which matches the watchdog tick, and an already completed file is
		// passed rather than downloaded again.
		DownloadTask.Builder builder = new DownloadTask.Builder(apkUrlInfo.url,
				cachePath,
				buildFileName(adInfo))
				.setHeaderMapFields(buildHeaders(apkUrlInfo.url))
				.setMinIntervalMillisCallbackProcess(1000)
				.setPassIfAlreadyCompleted(true);

		// Space is pre-allocated only for the default download type; OkDownload callbacks are
		// posted to the UI thread.
		downloadTask = builder.setPreAllocateLength(apkUrlInfo.apkDownloadType == DownloadTypes.ApkDownloadType.ApkDownloadType_default)
				.setAutoCallbackToUIThread(true)
				.build();
		// The tag is the file name, which getTaskExtra returns.
		downloadTask.setTag(buildFileName(adInfo));
		boolean asyncTask = true;
		// 检查是否存在此任务
		if (StatusUtil.isSameTaskPendingOrRunning(downloadTask)) {
			TapADLogger.d("APKDownload init download task find same task");
			DownloadTask maybeCompletedTask = OkDownload.with().downloadDispatcher().findSameTask(downloadTask);
			if (maybeCompletedTask != null) {
				TapADLogger.d("APKDownload same task state = " + StatusUtil.getStatus(maybeCompletedTask));

				if (StatusUtil.getStatus(maybeCompletedTask) == StatusUtil.Status.PENDING || StatusUtil.getStatus(maybeCompletedTask) == StatusUtil.Status.RUNNING) {
					asyncTask = false;
				}
			}
		}
		return asyncTask;
	}

	/**
	 * 使用定义的新地址重新初始化下载任务
	 *
	 * @return true 存在可进行的下一个任务 false 不存在
	 */
	public final boolean requestNextUrl() {
		// The index is incremented before the scan, so the URL that just failed is skipped.
		// Example: failing at index 0 resumes the scan at 1, and any expired entries after it are
		// skipped as well.
		urlIndex++;
		ApkUrlInfo apkUrlInfo = nextValidUrl();
		if (apkUrlInfo != null && !TextUtils.isEmpty(apkUrlInfo.url)) {
			TapADLogger.d("APKDownload start download from requestNextUrl");
			// Restarts the whole flow, including the cache-file check and the storage check, with
			// the new URL.
			startDownload();
			return true;
		}
		return false;
	}

	/**
	 * 发起真实下载动作
	 * 消息回调依赖  {@link DownloadCallback}
	 */
	public void startDownload() {
		/**
		 * 找到次任务 是否已经下载过  如果版本更新则删除之前老版本的
		 */
		if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
			TapADLogger.d("APKDownload APK type is not verify, don't check the cache file of md5");
		} else {
			// Looks for an earlier APK of the same package so that one built from a different MD5
			// can be removed first.
			File cachedFile = findCachedFile(SdkContext.appContext, adInfo.appInfo.packageName);
			TapADLogger.d("APKDownload get cached download file:" + (cachedFile != null ? cachedFile.getName() : "no file"));

			if (cachedFile != null) {
				TapADLogger.d("APKDownload " + cachedFile.getName());
				String fileName = cachedFile.getName();
				// Cached names follow buildFileName's package_md5_appName pattern. Example: for
				// "pkg_abc_Name.apk" the text between the first two underscores is "abc".
				int firstIndex = fileName.indexOf("_");

				int end = fileName.indexOf("_", firstIndex + 1);
				if (firstIndex < end) {
					String md5 = fileName.substring(firstIndex + 1, end);

					// The file is deleted only when the embedded MD5 is non-empty and differs from
					// the ad's current apkMd5; a matching file is kept for reuse.
					if (md5.length() > 0 && !md5.equals(adInfo.appInfo.apkMd5)) {
						try {
							boolean result = cachedFile.delete();
							TapADLogger.d("APKDownload old cache file deleted result:" + result);
						} catch (Exception e) {
							TapADLogger.e("APKDownload old cache file deleted error:" + e.getCause());
						}
					}
				}
			}
		}

		// urlIndex is not reset here, so the scan continues from the last chosen URL.
		ApkUrlInfo apkUrlInfo = nextValidUrl();
		if (apkUrlInfo == null || TextUtils.isEmpty(apkUrlInfo.url)) {

			// Without a callback, a missing URL or network ends the call silently.
			if (callback != null) {
				StringBuilder result = new StringBuilder();
				result.append("[");
				if (adInfo.appInfo != null && adInfo.appInfo.apkUrls != null) {
					for (int i = 0; i < adInfo.appInfo.apkUrls.size(); i++) {
						result.append(adInfo.appInfo.apkUrls.get(i));
					}
				}

				String message = "APKDownload start no validUrl:" + result.append("]");


				TapADLogger.e(message);
				callback.onErrorMessage(0, message);
				callback.onErrorException(0, new RuntimeException(message));
			}
			return;
		}

		if (!DeviceUtils.isNetworkAvailable(appContext)) {

			if (callback != null) {
				TapADLogger.e("APKDownload start no network now");
				callback.onErrorMessage(1, "APKDownload start no network now");
				callback.onErrorException(1, new RuntimeException("APKDownload start no network now"));

			}
			return;
		}

		// Storage checking, which may delete files, runs on an IO thread, and its result is
		// handled on the main thread.
		checkStorage(appContext).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Pair<Boolean, Long>>() {
					@Override
					public void accept(final Pair<Boolean, Long> booleanLongPair) {
						// Not enough space is reported with code 2; the message includes apkSize,
						// or -1 if appInfo is null, and the bytes measured.
						if (!booleanLongPair.first) {
							if (callback != null) {
								String message = "APKDownload start no enough storage(" +
										"apkSize:" + (adInfo.appInfo != null ? adInfo.appInfo.apkSize : -1) +
										",storage:" + booleanLongPair.second + ")";


								TapADLogger.e(message);
								callback.onErrorMessage(2, message);
								callback.onErrorException(2, new RuntimeException(message));

							}
							return;
						}

						boolean asyncTask = initTask(apkUrlInfo);
						if (downloadTask != null) {
							// An identical task is already pending or running. Silent mode does
							// nothing; otherwise this listener is attached to that task through
							// startTask and the downloader is not registered again.
							if (!asyncTask) {
								if (mode == MODE_SILENT) {
									return;
								}
								DownloadManager.getInstance().startTask(downloadTask, downloadListener);
								TapADLogger.d("APKDownload same task is running just return");
								return;
							}
							if (isSilent) {
								initDownloadNotification(appContext);
								DownloadManager.getInstance().startTask(downloadTask, downloadNotification);
							}

							// Registered only when a new task is actually launched.
							ApkDownloaderRegistry.getInstance().add(ApkDownloader.this);

							// The task passes through the shared ListenerManager in this order:
							// start, cancel by id, then enqueue, all with downloadListener.
							DownloadManager.getInstance().startTask(downloadTask, downloadListener);

							DownloadManager.getInstance().cancelTask(downloadTask.getId());
							DownloadManager.getInstance().enqueueTask(downloadTask, downloadListener);

							TapADLogger.d("APKDownload start download task id = " + downloadTask.getId());
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(final Throwable throwable) {
						// An error anywhere in the storage check or the subscriber above is
						// reported with code 7, with the original throwable as cause.
						if (callback != null) {
							String message = "APKDownload start fail:" + throwable;
							TapADLogger.e(message);
							callback.onErrorMessage(7, message);
							callback.onErrorException(7, new RuntimeException(message, throwable));
						}
					}
				});

	}

	/**
	 * 检查存储空间是否足够下载 apk，不足时先删除缓存目录下的 apk 文件后再检查
	 */
	public final Observable<Pair<Boolean, Long>> checkStorage(final Context context) {

		// Emits (enough space, free bytes). Unverified APKs always pass, and a negative apkSize
		// always fails. Otherwise, when space is short, every .apk in the cache directory is
		// deleted and space is measured again. Example: apkSize 50 MB with 30 MB free, and 70 MB
		// free after deletion, emits (true, 70 MB).
		return Observable.create(new ObservableOnSubscribe<Pair<Boolean, Long>>() {
			@Override
			public void subscribe(ObservableEmitter<Pair<Boolean, Long>> e) {
				long freeSize = getFreeSpaceBytes();


				if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
					e.onNext(Pair.create(true, freeSize));
					e.onComplete();
					return;
				}
				if (adInfo.appInfo.apkSize < 0) {
					e.onNext(Pair.create(false, freeSize));
					e.onComplete();
					return;
				}

				if (freeSize >= adInfo.appInfo.apkSize) {
					e.onNext(Pair.create(true, freeSize));
					e.onComplete();
					return;
				}
				// This removes all cached APKs in the shared directory, not only this ad's.
				deleteApkFiles(context);

				freeSize = getFreeSpaceBytes();
				e.onNext(Pair.create(freeSize >= adInfo.appInfo.apkSize, freeSize));
			}
		});
	}

	/**
	 * 找到曾经下载好的旧文件 用于删除
	 */
	public final File findCachedFile(final Context context, final String prefix) {
		// Returns an .apk file in the cache directory whose name starts with prefix, or null. A
		// null or empty prefix matches nothing, and File.listFiles gives no ordering guarantee, so
		// when several files match, which one is returned depends on the platform.
		String path = getCacheDirPath(context.getApplicationContext());
		try {
			File dir = new File(path);
			File result = null;

			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return prefix != null && prefix.length() > 0 && file.getName().startsWith(prefix) && file.getName().endsWith(".apk");
					}
				});
				if (files != null && files.length > 0) {
					result = files[files.length - 1];
				}
			}
			return result;
		} catch (Exception e) {
			TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
		}
		return null;
	}

	/**
	 * Sends a single User-Agent header, built by HttpConfig for this URL.
	 */
	public final Map<String, List<String>> buildHeaders(String url) {
		Map<String, List<String>> map = new HashMap<>();
		List<String> list = new ArrayList<>();
		list.add(HttpConfig.getInstance().getUserAgent(url));
		map.put("User-Agent", list);
		return map;
	}

	/**
	 * 通过包名、md5 和应用名来合成文件名
	 *
	 * @param adInfo 广告信息
	 * @return apk 返回文件命名规则
	 */
	public static String buildFileName(@NonNull AdInfo adInfo) {
		// findCachedFile and startDownload parse names of this shape, so a change here must be
		// matched there.
		return adInfo.appInfo.packageName +
				"_" +
				adInfo.appInfo.apkMd5 +
				"_" +
				adInfo.appInfo.appName;
	}

	/**
	 * 通过 adInfo 构建下载缓存 file
	 *
	 * @param context app 上下文
	 * @param adInfo  广告信息
	 * @return file 可能不存在的 file 文件
	 */
	public static File getDownloadFile(@NonNull Context context, @NonNull AdInfo adInfo) {
		// Builds the same path that initTask downloads to.
		String url = getCacheDirPath(context) + File.separator + buildFileName(adInfo);
		return new File(url);
	}

	/**
	 * Does nothing before initTask; otherwise taskEnd later reports CANCELED with code 6.
	 */
	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel();
		}
	}

	/**
	 * 提取有效地址
	 *
	 * @param apkUrlInfoList 未处理的地址
	 * @return 有效地址
	 */
	public static List<String> extractValidUrls(List<ApkUrlInfo> apkUrlInfoList) {
		// Returns non-empty URLs in list order, skipping null entries and null or empty urls; the
		// list itself must not be null.
		List<String> validUrls = new ArrayList<>();
		for (int i = 0; i < apkUrlInfoList.size(); i++) {
			ApkUrlInfo apkUrlInfo = apkUrlInfoList.get(i);
			if (apkUrlInfo != null
					&& apkUrlInfo.url != null &&
					apkUrlInfo.url.length() > 0) {
				validUrls.add(apkUrlInfoList.get(i).url);
			}
		}
		return validUrls;
	}

	@NonNull
	public AdInfo getAdInfo() {
		return adInfo;
	}

	/**
	 * 获取文件目录下的所有 .apk 文件从而删除
	 *
	 * @param context 上下文
	 */
	public final void deleteApkFiles(@NonNull Context context) {
		// Deletes every .apk in the cache directory; the results of individual deletes are
		// ignored.
		String path = getCacheDirPath(context.getApplicationContext());
		try {
			File dir = new File(path);

			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.getName().endsWith(".apk");
					}
				});

				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
		}
	}

	/**
	 * Accepts null or missing files without error; delete failures are only printed.
	 */
	public final void deleteFileQuietly(File file) {
		if (file == null) {
			return;
		}
		try {
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks the finished file on an IO thread, because hashing is slow, and turns any throwable
	 * there into "invalid". The result is handled on the main thread.
	 */
	public final void onTaskEnded(@NonNull final DownloadTask task, @NonNull final EndCause status, @Nullable final Exception exception) {
		Observable.create(new ObservableOnSubscribe<Boolean>() {
			@Override
			public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
				try {
					TapADLogger.d("ApkDownload taskEndAction start checkFileValid");
					boolean result = checkFileValid(task.getFile());
					TapADLogger.d("ApkDownload taskEndAction end checkFileValid valid:" + result);
					e.onNext(result);
					e.onComplete();
				} catch (Throwable throwable) {
					e.onNext(false);
					e.onComplete();
				}
			}
		}).subscribeOn(Schedulers.io())
//下载文件大小校验在耗时操作 放在工作线程中执行
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(final Boolean valid) throws Exception {

						Message message = mainHandler.obtainMessage();

						// Valid file: success message with its path, a broadcast to
						// ApkNotificationReceiver and, for style types 2 and 3, an uninstalled-ad
						// record. taskEnd calls this method only for COMPLETED, so download_result
						// is 1 and reason is empty on that path.
						if (valid) {
							message.what = MSG_SUCCESS;
							message.obj = task.getFile() != null ? task.getFile().getAbsolutePath() : "";
							Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
							intent.putExtra("ad", adInfo);
							intent.putExtra("download_result", status == EndCause.COMPLETED ? 1 : 0);
							intent.putExtra("reason", status != EndCause.COMPLETED && exception != null ? exception.getMessage() : "");
							if (task.getFile() != null) {
								intent.putExtra("filePath", task.getFile().getAbsolutePath());
							}
							appContext.sendBroadcast(intent);
							if (status == EndCause.COMPLETED
									&& downloadNotification != null) {
								downloadNotification.updateDownloadState(status, task);
							}
							if (adInfo.renderStyles.styleType == 3 || adInfo.renderStyles.styleType == 2) {
								UninstalledAdRecorder.record(new UninstalledAdInfo(adInfo, task.getFile() != null ? task.getFile().getAbsolutePath() : ""));
							}

						} else {
							/**
							 * 删除异常文件
							 * 而后使用下一个地址重新发起真实的下载动作
							 */
							deleteFileQuietly(task.getFile());
							// Invalid file: it is deleted and the next URL is tried. When that
							// restarts, the method returns without any message to the callback.
							if (requestNextUrl()) {
								return;
							} else {
								if (downloadNotification != null) {
									downloadNotification.updatePausedState(true);
								}

								// Code 0 here means every remaining URL has been used up.
								message.what = MSG_ERROR_CODE;
								message.arg1 = 0;
								message.obj = new RuntimeException("no valid url");
							}
						}
						TapADLogger.d("ApkDownload taskEndAction Assemble message");
						// sendResultMessage runs before dealMessage, so the optional status report
						// is queued ahead of the 100% and final messages.
						sendResultMessage(valid, status, exception);
						dealMessage(task, message);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(final Throwable throwable) throws Exception {
						TapADLogger.e("ApkDownload send deal message fail:" + throwable.toString());

					}
				});

	}

	/**
	 * Posts a MSG_STATUS report only when the exception message equals STATUS_REPORT_CAUSE; arg1
	 * is set but the handler does not read it.
	 */
	public final void sendResultMessage(boolean valid, final EndCause endCause,
	                                    final Exception exception) {
		String reason = exception != null ? exception.getMessage() : "";

		if (Constants.DownloadMessages.STATUS_REPORT_CAUSE.equals(reason)) {
			Message resultMessage = Message.obtain();
			resultMessage.what = MSG_STATUS;
			resultMessage.arg1 = 3;

			resultMessage.obj = "ApkDownload " + "Download end result(" +
					"valid:" + (valid ? "valid" : "invalid") +
					"，endCause:" + endCause +
					",realCause:" + reason + ")";

			mainHandler.sendMessage(resultMessage);
		}
	}


	/**
	 * The file passes when it exists and is either unverified, or within 10 bytes of apkSize with
	 * a matching MD5, compared case-insensitively; an empty expected MD5 accepts any file of
	 * matching size. Example: apkSize 1000 accepts a length of 1005 but rejects 1010.
	 */
	public final boolean checkFileValid(File cacheFile) {

		if (cacheFile != null && cacheFile.exists()) {
			long length = cacheFile.length();
			if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
				return true;
			}
			if (adInfo.appInfo.apkSize < 0) {
				return false;
			}
			if (Math.abs(length - adInfo.appInfo.apkSize) < 10) {
				// 下载文件的 md5 值
				String downloadFileMd5 = FileUtils.getMd5(cacheFile);

				TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + downloadFileMd5 + " origin md5 = " + adInfo.appInfo.apkMd5);
				if (TextUtils.isEmpty(adInfo.appInfo.apkMd5)) {
					return true;
				}
				return adInfo.appInfo.apkMd5.equalsIgnoreCase(downloadFileMd5);
			} else {
				TapADLogger.d("APKDownload checkFileValid file size not match");
			}

		} else {
			TapADLogger.d("APKDownload checkFileValid file is null or not exists");
		}

		return false;
	}

	/**
	 * Queues a 100% progress message ahead of msg, so the callback sees completion before the
	 * final result. It always returns true.
	 */
	public final boolean dealMessage(DownloadTask task, Message msg) {
		TapADLogger.d("ApkDownload dealMsg start");

		if (msg != null) {
			TapADLogger.d("ApkDownload dealMsg end");
			Message wantedMsg = mainHandler.obtainMessage();
			wantedMsg.what = MSG_PROGRESS;

			wantedMsg.arg1 = 100;
			mainHandler.sendMessage(wantedMsg);
			mainHandler.sendMessage(msg);
			DownloadManager.getInstance().addListener(task, downloadListener);
			DownloadManager.getInstance().addListener(task, downloadNotification);

		}
		return true;
	}

	/**
	 * A process-wide wrapper around one ListenerManager that all downloaders share, so tasks and
	 * listeners from every instance meet in one place.
	 */
	public static class DownloadManager {

		public final ListenerManager taskManager = new ListenerManager();


		public DownloadManager() {
		}

		public static DownloadManager getInstance() {
			return DownloadManager.SingletonHolder.getInstance();
		}

		public void cancelTask(int taskId) {
			taskManager.cancel(taskId);
		}

		public void startTask(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
			taskManager.start(task, listener);
		}

		public void addListener(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
			taskManager.addListener(task, listener);
		}

		public void enqueueTask(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
			taskManager.enqueue(task, listener);
		}

		/**
		 * @return true 任务存在并且在下载中
		 */
		public boolean isTaskRunning(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
			return taskManager.isRunning(task, listener);
		}

		public void stopTask(@NonNull DownloadTask task, @NonNull DownloadListener listener) {
			taskManager.stop(task, listener);
		}

		public static class SingletonHolder {
			/**
			 * The JVM creates this when the holder class is first initialised, lazily and once, on
			 * the first getInstance call.
			 */
			public static final ApkDownloader.DownloadManager INSTANCE = new ApkDownloader.DownloadManager();

			public static ApkDownloader.DownloadManager getInstance() {
				return ApkDownloader.DownloadManager.SingletonHolder.INSTANCE;

			}
		}
	}


}
