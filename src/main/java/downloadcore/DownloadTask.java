package downloadcore;

import breakpoint.BreakpointInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 一个下载任务：把 url 下载到 parentPath/filename
 */
public class DownloadTask {

    final String url;
    final File file;
    Map<String, List<String>> headers = Collections.emptyMap();
    int minIntervalMillisCallbackProcess;
    boolean passIfAlreadyCompleted;
    boolean preAllocateLength;
    boolean autoCallbackToUIThread;
    Object tag;
    volatile BreakpointInfo info;
    volatile boolean started;
    volatile boolean canceled;

    DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static class Builder {
        final DownloadTask task;

        public Builder(String url, String parentPath, String filename) {
            task = new DownloadTask(url, new File(parentPath, filename));
        }

        public Builder setHeaderMapFields(Map<String, List<String>> headers) {
            task.headers = headers;
            return this;
        }

        public Builder setMinIntervalMillisCallbackProcess(int millis) {
            task.minIntervalMillisCallbackProcess = millis;
            return this;
        }

        /**
         * 文件已存在且长度与服务器一致时不再下载
         */
        public Builder setPassIfAlreadyCompleted(boolean pass) {
            task.passIfAlreadyCompleted = pass;
            return this;
        }

        public Builder setPreAllocateLength(boolean preAllocate) {
            task.preAllocateLength = preAllocate;
            return this;
        }

        public Builder setAutoCallbackToUIThread(boolean uiThread) {
            task.autoCallbackToUIThread = uiThread;
            return this;
        }

        public DownloadTask build() {
            return task;
        }
    }

    /**
     * 同一 url 与文件的任务 id 相同
     */
    public int getId() {
        return (url + file.getAbsolutePath()).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    public BreakpointInfo getInfo() {
        return info;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void cancel() {
        DownloadEngine.getInstance().getDispatcher().cancel(getId());
    }
}
