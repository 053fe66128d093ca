/*
 * Wraps OkDownload's UnifiedListenerManager and its global dispatcher, so callers attach, detach
 * and run listeners per download task.
 */
package downloadcore;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.UnifiedListenerManager;

/**
 * 按任务 id 管理监听器。任务结束时摘下它的监听器：OkDownload 会把已完成任务的 id 再分给新任务
 */
public class ListenerManager {

    final UnifiedListenerManager listeners = new UnifiedListenerManager();

    public void start(DownloadTask task, DownloadListener listener) {
        // Auto-removal is registered before attaching, so when this task id ends its listeners go
        // with it, and a later task given the same id starts with none.
        listeners.addAutoRemoveListenersWhenTaskEnd(task.getId());
        listeners.attachListener(task, listener);
    }

    /**
     * 只挂到还在排队或执行的任务上
     */
    public void addListener(DownloadTask task, DownloadListener listener) {
        if (listener != null && StatusUtil.isSameTaskPendingOrRunning(task)) {
            listeners.attachListener(task, listener);
        }
    }

    public void stop(DownloadTask task, DownloadListener listener) {
        listeners.detachListener(task, listener);
    }

    /**
     * 挂上监听器，任务未在执行时开始执行
     */
    public void enqueue(DownloadTask task, DownloadListener listener) {
        listeners.addAutoRemoveListenersWhenTaskEnd(task.getId());
        listeners.attachAndEnqueueIfNotRun(task, listener);
    }

    /**
     * Cancels through OkDownload's global dispatcher by id alone, so it reaches a task whichever
     * manager attached its listeners.
     */
    public void cancel(int id) {
        OkDownload.with().downloadDispatcher().cancel(id);
    }

    /**
     * Only the task's own status decides the result; the listener argument is not consulted.
     */
    public boolean isRunning(DownloadTask task, DownloadListener listener) {
        return StatusUtil.isSameTaskPendingOrRunning(task);
    }
}
