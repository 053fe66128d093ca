package downloadcore;

import android.os.Handler;
import android.os.Looper;

import assist.SpeedAssist;
import breakpoint.BlockInfo;
import breakpoint.BreakpointInfo;
import status.DownloadStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * 下载引擎：在后台线程用 HttpURLConnection 执行任务
 */
public class DownloadEngine {

    static final DownloadEngine INSTANCE = new DownloadEngine();
    final Dispatcher dispatcher = new Dispatcher();

    public static DownloadEngine getInstance() {
        return INSTANCE;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public static class Dispatcher {
        /**
         * 正在执行的任务，按 id
         */
        final Map<Integer, DownloadTask> running = new ConcurrentHashMap<>();
        final ExecutorService executor = Executors.newCachedThreadPool();

        public DownloadTask findSameTask(DownloadTask task) {
            return running.get(task.getId());
        }

        /**
         * 停止正在执行的任务：它在下一次读完（或读超时）时以 CANCELED 结束
         */
        public void cancel(int id) {
            DownloadTask task = running.get(id);
            if (task != null) {
                task.canceled = true;
            }
        }

        /**
         * 任务未在执行时开始执行，listeners 在执行中可增减
         */
        void enqueue(DownloadTask task, Collection<TaskListener> listeners) {
            if (running.putIfAbsent(task.getId(), task) == null) {
                task.started = false;
                task.canceled = false;
                executor.execute(() -> run(task, listeners));
            }
        }

        void run(DownloadTask task, Collection<TaskListener> listeners) {
            task.started = true;
            SpeedCalculator speed = new SpeedCalculator();
            call(task, listeners, l -> l.taskStart(task));
            DownloadStatus status = DownloadStatus.COMPLETED;
            Exception error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(task.url).openConnection();
                // 取消只做标记：卡住的读要等超时才会看到它
                connection.setReadTimeout(5000);
                for (Map.Entry<String, List<String>> header : task.headers.entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                Map<String, List<String>> requestHeaders = connection.getRequestProperties();
                call(task, listeners, l -> l.connectStart(task, 0, requestHeaders));
                if (task.canceled) {
                    throw new IOException("canceled");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                call(task, listeners, l -> l.connectEnd(task, 0, code, responseHeaders));
                BreakpointInfo info = new BreakpointInfo(Math.max(connection.getContentLengthLong(), 0));
                task.info = info;
                call(task, listeners, l -> l.infoReady(task, info, false, new SpeedAssist.SpeedModel(speed)));
                if (task.passIfAlreadyCompleted && info.totalLength > 0 && task.file.length() == info.totalLength) {
                    info.currentOffset = info.totalLength;
                } else {
                    task.file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream();
                         RandomAccessFile out = new RandomAccessFile(task.file, "rw")) {
                        out.setLength(task.preAllocateLength ? info.totalLength : 0);
                        byte[] buffer = new byte[8192];
                        long last = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            if (task.canceled) {
                                throw new IOException("canceled");
                            }
                            out.write(buffer, 0, n);
                            info.currentOffset += n;
                            speed.bytes += n;
                            long now = System.nanoTime() / 1000000;
                            if (now - last >= task.minIntervalMillisCallbackProcess) {
                                last = now;
                                long offset = info.currentOffset;
                                call(task, listeners, l -> {
                                    l.progressBlock(task, 0, offset, speed);
                                    l.progress(task, offset, speed);
                                });
                            }
                        }
                    }
                }
                call(task, listeners, l -> {
                    l.progress(task, info.currentOffset, speed);
                    l.blockEnd(task, 0, new BlockInfo(0, info.currentOffset), speed);
                });
            } catch (Exception e) {
                error = e;
                status = task.canceled ? DownloadStatus.CANCELED : DownloadStatus.ERROR;
                // 不续传：未完成的文件删掉，免得被当成已完成
                task.file.delete();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            running.remove(task.getId());
            DownloadStatus cause = status;
            Exception realCause = error;
            call(task, listeners, l -> l.taskEnd(task, cause, realCause, speed));
        }

        void call(DownloadTask task, Collection<TaskListener> listeners, Consumer<TaskListener> callback) {
            Runnable runnable = () -> {
                for (TaskListener listener : listeners) {
                    callback.accept(listener);
                }
            };
            if (task.autoCallbackToUIThread) {
                new Handler(Looper.getMainLooper()).post(runnable);
            } else {
                runnable.run();
            }
        }
    }
}
