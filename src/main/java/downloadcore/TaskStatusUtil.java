package downloadcore;

public class TaskStatusUtil {

    public enum Status {
        PENDING, RUNNING, IDLE
    }

    public static boolean hasSameTask(DownloadTask task) {
        return DownloadEngine.getInstance().getDispatcher().findSameTask(task) != null;
    }

    public static Status getStatus(DownloadTask task) {
        DownloadTask same = DownloadEngine.getInstance().getDispatcher().findSameTask(task);
        return same == null ? Status.IDLE : same.started ? Status.RUNNING : Status.PENDING;
    }
}
