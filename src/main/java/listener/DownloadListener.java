package listener;

import downloadcore.TaskListener;

/**
 * 下载监听器的基类，回调见 {@link TaskListener}
 */
public abstract class DownloadListener implements TaskListener {
}
