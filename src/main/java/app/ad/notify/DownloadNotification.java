/*
 * Shows and updates a system notification for one ad's APK download, driven by okdownload listener
 * callbacks. initNotification must run before any callback, since it alone creates the channel,
 * the builder and, when custom layouts are supported, the RemoteViews that the callbacks edit.
 * taskStart gives each package a fresh notification id and cancels any earlier notification for
 * that package; infoReady and progress redraw the bar, and taskEnd switches to a finished or
 * failed view whose tap opens an install activity or sends a broadcast. Every post first checks
 * the static notifyIdByPackage map, which all instances share, so a listener whose id was replaced
 * stops posting.
 */
package app.ad.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.constants.Constants;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import config.ConfigManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import install.InstallCallbacks;

import util.DeviceUtils;
import util.NotificationIcons;

/**
 * 内部下载
 */
public class DownloadNotification extends DownloadListener4WithSpeed {

    /**
     * Used both when creating the channel in initNotification and when constructing the builder,
     * so both must name the same channel.
     */
    public static final String CHANNEL_ID = "TapAdNotificationChannelID";

    public final Context context;
    public final AdInfo adInfo;
    /**
     * Assigned only in initNotification; any callback before that call dereferences null.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;
    /**
     * Stays null unless customViewEnabled, so every use of it is guarded by that flag.
     */
    public RemoteViews remoteViews;

    /**
     * Maps a package name to the id of the notification currently owned for it.
     * containsValue(notifyId) is how each instance tests whether its own id is still live before
     * posting.
     */
    public static final ConcurrentHashMap<String, Integer> notifyIdByPackage = new ConcurrentHashMap<>();
    /**
     * Shared by all instances for the process; addAndGet makes the first id 1, so a notifyId of 0
     * means taskStart has not run.
     */
    public static final AtomicInteger notifyIdCounter = new AtomicInteger(0);

    /**
     * Volatile because progress and taskEnd read it to decide whether taskStart still has to run
     * first.
     */
    public volatile boolean started = false;
    /**
     * Stays 1 unless infoReady sees a total length above Integer.MAX_VALUE; every offset and
     * length is divided by it before being passed as an int.
     */
    public int progressDivisor = 1;
    public int notifyId = 0;

    /**
     * Fixed once in the constructor, so one instance never mixes the custom layout and the system
     * style.
     */
    public final boolean customViewEnabled;

    public DownloadNotification(Context context, @NonNull AdInfo adInfo) {
        // The application context is kept so the listener holds no activity and the context stays
        // valid for the delayed timer posts.
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
        // 这里判断下版本
        customViewEnabled = supportsCustomView();
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        // Set first so later progress or taskEnd calls do not re-enter taskStart.
        started = true;
        int smallIconId = NotificationIcons.getSmallIcon(context);
        // A result of zero or less is treated as no icon and replaced by the bundled drawable.
        if (smallIconId <= 0) {
            smallIconId = R.drawable.T1;
        }

        if (!customViewEnabled) {
            // 转成系统样式
            builder.setOngoing(true);
            // Zero max with indeterminate true shows a spinning bar until infoReady or progress
            // supplies real numbers.
            builder.setProgress(0, 0, true);
        }
        builder.setSmallIcon(smallIconId)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());

        // 当前上报的包名已经被通知过，消除之前的
        Integer oldTaskId;
        // An earlier download of the same package still owns a notification; cancelling it and
        // dropping its map entry makes that older listener's containsValue checks fail, so it
        // stops posting.
        if ((oldTaskId = notifyIdByPackage.get(adInfo.appInfo.packageName)) != null) {
            TapADLogger.d("NotificationActivity find ad oldTaskId = "+oldTaskId);
            notificationManager.cancel(oldTaskId);
            notifyIdByPackage.remove(adInfo.appInfo.packageName);
        }
        // Registering the new id before any notify call lets the containsValue checks below pass
        // for this instance.
        notifyId = notifyIdCounter.addAndGet(1);
        notifyIdByPackage.put(adInfo.appInfo.packageName, notifyId);

        // 清除
        int downloadCancelableSwitch = ConfigManager.get("download_cancelable_switch", Integer.class, -1);
        if (downloadCancelableSwitch == Constants.SwitchState.ON) {
            Intent broadcastIntentDelete = new Intent(context, ApkNotificationReceiver.class);
            broadcastIntentDelete.setAction("notificaton_delete");
            broadcastIntentDelete.putExtra("download_task_tag", (String) task.getTag());
            broadcastIntentDelete.putExtra("download_task_id", task.getId());
            // The request code is notifyId, so intents for different downloads stay separate; with
            // FLAG_UPDATE_CURRENT a matching PendingIntent keeps its identity but takes these
            // extras.
            PendingIntent broadcastDelete = PendingIntent.getBroadcast(context, notifyId, broadcastIntentDelete,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(broadcastDelete);

            if (customViewEnabled) {
                // 暂停
                Intent pauseIntent = new Intent(context, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, notifyId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // In the custom layout, view B1 receives the pause broadcast and view C1 is hidden
                // until updateDownloadState shows it.
                remoteViews.setViewVisibility(R.id.C1, View.GONE);
                remoteViews.setViewVisibility(R.id.B1, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.B1, pausePendingIntent);
            } else {
                // 暂停
                Intent pauseIntent = new Intent(context, ApkNotificationReceiver.class);
                pauseIntent.setAction("notificaton_pause");
                pauseIntent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, notifyId, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Without a custom layout there is no separate view to click, so the pause
                // broadcast becomes the tap action of the whole notification.
                builder.setContentIntent(pausePendingIntent);
            }
        } else {
            if (customViewEnabled) {
                // When the switch is off, both views B1 and C1 are hidden so the layout offers no
                // click targets.
                remoteViews.setViewVisibility(R.id.B1, View.GONE);
                remoteViews.setViewVisibility(R.id.C1, View.GONE);
            }
        }
        TapADLogger.d("NotificationActivity taskStart id = "+notifyId+" apk = "+adInfo.appInfo.packageName);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added to the flags the builder set.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // 加载图片
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                try {
                    // Glide's submit().get() blocks until the image loads, which is why the work
                    // is subscribed on the io scheduler and only the result is observed on the
                    // main thread.
                    Bitmap bitmap = Glide.with(context)
                            .asBitmap()
                            .load(adInfo.appInfo.appIconImage.imageUrl)
                            .submit().get();
                    emitter.onNext(bitmap);
                    emitter.onComplete();
                } catch (Throwable t) {
                    emitter.onError(t);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        // On success the icon is put into the custom view or set as the large
                        // icon, then the builder is rebuilt and reposted if the id is still live.
                        if (bitmap != null) {
                            if (customViewEnabled) {
                                remoteViews.setImageViewBitmap(R.id.B5, bitmap);
                            } else {
                                builder.setLargeIcon(bitmap);
                            }
                            if (notifyIdByPackage.containsValue(notifyId)) {
                                notificationManager.notify(notifyId, builder.build());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // A failed icon load is dropped; the notification simply keeps no app icon.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
        // This first post happens at once and does not wait for the icon load above.
        if (notifyIdByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        // If a task ends without taskStart having run, taskStart sets up the id and views first so
        // updateDownloadState has a notification to change.
        if (!started) {
            taskStart(task);
        }

        TapADLogger.d("NotificationActivity taskEnd "+cause+" id = "+notifyId);
        updateDownloadState(cause, task);
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        TapADLogger.d("NotificationActivity infoReady " + info+" id = "+notifyId);

        // Integer.MAX_VALUE is the largest value the int arguments of setProgress can hold.
        if (info.getTotalLength() > Integer.MAX_VALUE) {
            // The divisor is floor(total / Integer.MAX_VALUE) + 1, so the bar maximum always fits
            // in an int. For example, 4,294,967,294 bytes gives 3. The divisor is never lowered
            // afterwards.
            progressDivisor = (int) (info.getTotalLength() / (Integer.MAX_VALUE)) + 1;
        }

        if (!customViewEnabled) {
            // The bar is still marked indeterminate here; progress later sets the same max and
            // current with indeterminate false.
            builder.setProgress((int) ((info.getTotalLength() / progressDivisor)), (int) (info.getTotalOffset() / progressDivisor), true);
        } else {
            remoteViews.setProgressBar(R.id.J2, (int) (info.getTotalLength() / progressDivisor), (int) (info.getTotalOffset() / progressDivisor), true);
        }
        if (notifyIdByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, builder.build());
        }
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {

    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        TapADLogger.d("NotificationActivity progress " + currentOffset + " id = "+notifyId);
        if (!started) {
            taskStart(task);
        }
        long totalLength;
        // With no breakpoint info the length falls back to 1, which keeps the divisions below
        // defined.
        if (task.getInfo() == null) {
            totalLength = 1;
        } else {
            totalLength = task.getInfo().getTotalLength();
        }

        // Despite its name this holds remaining seconds: for 10,000,000 bytes total, 4,000,000
        // done and 2,000,000 bytes per second it is 3. Math.max with 1 avoids dividing by zero
        // when the measured rate is 0.
        int speed = (int) ((totalLength - currentOffset) / Math.max(taskSpeed.getBytesPerSecondAndFlush(), 1));

        if (customViewEnabled) {
            remoteViews.setTextViewText(R.id.E5, adInfo.materialInfo.title);
            // The guard skips the percentage text when the length is 0; for 4,000,000 of
            // 10,000,000 bytes it shows 40%.
            if (totalLength != 0) {
                remoteViews.setTextViewText(R.id.D5, 100 * currentOffset / totalLength + "%");
            }
            remoteViews.setProgressBar(R.id.J2, (int) (totalLength / progressDivisor), (int) (currentOffset / progressDivisor), false);
            remoteViews.setTextViewText(R.id.A5, taskSpeed.speed());
            remoteViews.setTextViewText(R.id.C5, context.getString(R.string.j0) + " " + speed + context.getString(R.string.t0));
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress((int) (totalLength / progressDivisor), (int) (currentOffset / progressDivisor), false);
            if (totalLength != 0) {
                builder.setContentInfo(currentOffset * 100 / totalLength + "%");
            }
            builder.setContentText(
                context.getString(R.string.j0) + " " + speed + context.getString(R.string.t0)
            );
        }
        Notification notification = builder.build();
        // Rebuilt on each call, so the no-clear flag has to be added again every time.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if (notifyIdByPackage.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * The body is empty, so every message passed in by updateDownloadState is discarded.
     */
    public final void log(String msg) {
        // Logging is disabled.
    }

    public void updateDownloadState(EndCause cause, DownloadTask task) {
        // Leaving the ongoing state and enabling auto-cancel lets the user dismiss the finished
        // notification.
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        log("NotificationDownloadListener updateDownloadSuccessState:cause" + cause + ",Task:" + (task == null ? "" : ("id:" + task.getId() + ", url:" + task.getUrl())));

        int downloadCancelableSwitch = ConfigManager.get("download_cancelable_switch", Integer.class, -1);
        if (customViewEnabled) {
            remoteViews.setTextViewText(R.id.E5, adInfo.materialInfo.title);
            remoteViews.setTextViewText(R.id.D5, "");
            // COMPLETED selects string h0 and every other end cause selects i0.
            remoteViews.setTextViewText(R.id.A5, cause == EndCause.COMPLETED ? context.getString(R.string.h0) : context.getString(R.string.i0));
            remoteViews.setTextViewText(R.id.C5, "");
            // The progress bar is hidden because a finished or failed task has no further
            // progress.
            remoteViews.setViewVisibility(R.id.J2, View.GONE);
            if (downloadCancelableSwitch == Constants.SwitchState.ON) {
                Intent resumeIntent = new Intent(context, ApkNotificationReceiver.class);
                resumeIntent.setAction("notificaton_resume");
                resumeIntent.putExtra("download_task_tag", (String) task.getTag());
                resumeIntent.putExtra("ad", adInfo);
                resumeIntent.putExtra("notifyId", notifyId);

                if (task.getFile() != null) {
                    resumeIntent.putExtra("filePath", task.getFile().getAbsolutePath());
                }
                // The resume broadcast carries the same ad, id, path and 0 or -1 result as the
                // finish intent below, so the receiver can act from the C1 view alone.
                resumeIntent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                remoteViews.setViewVisibility(R.id.B1, View.GONE);
                // View B1, which held the pause action from taskStart, is swapped out for view C1,
                // which now carries the resume broadcast.
                remoteViews.setViewVisibility(R.id.C1, View.VISIBLE);

                if(cause==EndCause.COMPLETED){
                    remoteViews.setTextViewText(R.id.C1,"安装");
                }

                remoteViews.setOnClickPendingIntent(R.id.C1, pendingIntent);
            }
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            // Zero max with indeterminate false removes the bar from the system-style
            // notification.
            builder.setProgress(0, 0, false);
            builder.setContentText(
                cause == EndCause.COMPLETED ?
                    context.getString(R.string.h0) :
                    context.getString(R.string.i0)
            );
        }

        Intent finishIntent = new Intent(context, ApkNotificationReceiver.class);
        finishIntent.putExtra("ad", adInfo);
        finishIntent.putExtra("notifyId", notifyId);

        if (task != null && task.getFile() != null) {
            String filePath = task.getFile().getAbsolutePath();
            log("NotificationDownloadListener filePath:" + filePath);
            finishIntent.putExtra("filePath", filePath);
        } else {
            log("NotificationDownloadListener no file found");
        }
        // 0 marks a COMPLETED task and -1 any other end cause; the same value goes into the extra
        // and chooses the path below.
        int success = cause == EndCause.COMPLETED ? 0 : -1;
        if (success == 0) {
            finishIntent.putExtra("success", 0);
        } else {
            finishIntent.putExtra("success", -1);
        }
        boolean intentSuccess = false;
        // 下载成功时直接调用，不走广播
        PendingIntent pendingIntent = null;
        // Only a completed download with a task tries the direct activity intent; the success flag
        // stays false if appInfo is null or if building the intent throws.
        if (success == 0 && task != null) {
            try {
                if (adInfo.appInfo != null) {
                    Intent installIntent = Stub_Install_or_OpenApp_Translucent_Activity.getNewIntent(context, task.getFile(), adInfo, new InstallCallbacks.Listener() {
                        @Override
                        public void onResult(boolean success) {
                            log("NotificationDownloadListener install callback onResult");
                        }
                    });
                    // The activity intent uses request code 0, while every broadcast in this class
                    // uses notifyId.
                    pendingIntent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    intentSuccess = true;
                    log("NotificationDownloadListener get (install app)/(open app) pendingIntent success");
                }
            } catch (Throwable ignored) {
                intentSuccess = false;
            }
        }

        // Failed downloads, and completed ones whose activity intent could not be built, fall back
        // to broadcasting finishIntent to the receiver.
        if (!intentSuccess) {
            pendingIntent = PendingIntent.getBroadcast(context, notifyId, finishIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            log("NotificationDownloadListener use origin logic to send broadcast");
        }
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Assignment replaces the flags the builder set: a completed download becomes auto-cancel,
        // any other end cause becomes no-clear.
        notification.flags = (success == 0 ? Notification.FLAG_AUTO_CANCEL : Notification.FLAG_NO_CLEAR);

        if (notifyIdByPackage.containsValue(notifyId)) {
            // 延迟1s再更新通知
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (notifyIdByPackage.containsValue(notifyId)) {
                        notificationManager.notify(notifyId, notification);
                    }
                    // Cancelling the timer after its single run ends its background thread.
                    timer.cancel();
                }
            }, 1000);
        }
    }

    /**
     * 初始化notification
     */
    public synchronized void initNotification() {
        // synchronized keeps two concurrent calls from interleaving assignments to the shared
        // manager, builder and views.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "TapAdNotification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound makes the channel silent; creating a channel whose id already exists
            // does not add a second one.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (!customViewEnabled) {
            // 转成系统样式
            builder.setOngoing(true);
        } else {
            // DecoratedCustomViewStyle keeps the system header and places the custom layout as the
            // content, which the callbacks then edit through remoteViews.
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.G0);
            builder.setCustomContentView(remoteViews);
        }
    }

    public void updatePausedState(boolean success) {
        // notifyId above 0 means taskStart has assigned an id, so there is a notification to
        // update; otherwise nothing is done.
        if (success && notifyId > 0) {
            if (customViewEnabled) {
                remoteViews.setViewVisibility(R.id.J2, View.GONE);
                remoteViews.setTextViewText(R.id.A5, context.getString(R.string.i0));
            } else {
                builder.setContentText(context.getString(R.string.i0));
                // Zero max with indeterminate false removes the bar in the system style, matching
                // the hidden bar in the custom layout.
                builder.setProgress(0, 0, false);
            }
            if (notifyIdByPackage.containsValue(notifyId)) {
                final Timer timer = new Timer();
                // As in updateDownloadState, the post is delayed 1000 ms and skipped if the id has
                // been removed from the map by then.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (notifyIdByPackage.containsValue(notifyId)) {
                            notificationManager.notify(notifyId, builder.build());
                        }
                        timer.cancel();
                    }
                }, 1000);
            }
        }
    }

    /**
     * 判断是否支持自定义布局
     */
    public final boolean supportsCustomView(){
        // Both checks come from DeviceUtils; the first applies only when the SDK level is exactly
        // O_MR1, the second at any level. Either one being true turns off the custom layout, and
        // only when both are false does this return true.
        if(DeviceUtils.hasOreoMr1CustomViewIssue() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1){
            return false;
        }

        if(DeviceUtils.hasCustomViewIssue()){
            return false;
        }
        return true;
    }
}
