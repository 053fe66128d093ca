package breakpoint;

/**
 * 任务的总长度与已下载的长度
 */
public class BreakpointInfo {

    public final long totalLength;
    public volatile long currentOffset;

    public BreakpointInfo(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }
}
