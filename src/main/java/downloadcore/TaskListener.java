package downloadcore;

import assist.SpeedAssist;
import breakpoint.BlockInfo;
import breakpoint.BreakpointInfo;
import status.DownloadStatus;

import java.util.List;
import java.util.Map;

/**
 * 下载任务的回调，按发生顺序
 */
public interface TaskListener {

    void taskStart(DownloadTask task);

    void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, SpeedAssist.SpeedModel model);

    void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator speed);

    void progress(DownloadTask task, long currentOffset, SpeedCalculator speed);

    void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator speed);

    void taskEnd(DownloadTask task, DownloadStatus cause, Exception realCause, SpeedCalculator speed);
}
