package downloadcore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按任务 id 管理监听器
 */
public class ListenerManager {

    final Map<Integer, CopyOnWriteArrayList<TaskListener>> listeners = new ConcurrentHashMap<>();

    CopyOnWriteArrayList<TaskListener> of(DownloadTask task) {
        return listeners.computeIfAbsent(task.getId(), id -> new CopyOnWriteArrayList<>());
    }

    public void start(DownloadTask task, TaskListener listener) {
        addListener(task, listener);
    }

    public void addListener(DownloadTask task, TaskListener listener) {
        if (listener != null) {
            of(task).addIfAbsent(listener);
        }
    }

    public void stop(DownloadTask task, TaskListener listener) {
        of(task).remove(listener);
    }

    /**
     * 挂上监听器，任务未在执行时开始执行
     */
    public void enqueue(DownloadTask task, TaskListener listener) {
        addListener(task, listener);
        DownloadEngine.getInstance().getDispatcher().enqueue(task, of(task));
    }

    public void cancel(int id) {
        DownloadEngine.getInstance().getDispatcher().cancel(id);
    }

    public boolean isRunning(DownloadTask task, TaskListener listener) {
        return DownloadEngine.getInstance().getDispatcher().findSameTask(task) != null && of(task).contains(listener);
    }
}
