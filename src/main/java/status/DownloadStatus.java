package status;

/**
 * 任务结束的原因
 */
public enum DownloadStatus {
    COMPLETED, ERROR, CANCELED, FILE_BUSY, SAME_TASK_BUSY, PRE_ALLOCATE_FAILED
}
