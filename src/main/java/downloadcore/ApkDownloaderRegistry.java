/*
 * Keeps one process-wide map from each downloader's task extra to that downloader. add replaces
 * any earlier downloader with an equal key, and get returns null for an unknown tag.
 */
package downloadcore;

import ads.download.ApkDownloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按任务 tag 记下最新的下载器，供通知栏的暂停/删除找到它
 */
public class ApkDownloaderRegistry {

    static final ApkDownloaderRegistry INSTANCE = new ApkDownloaderRegistry();
    final Map<Object, ApkDownloader> downloaders = new ConcurrentHashMap<>();

    public static ApkDownloaderRegistry getInstance() {
        return INSTANCE;
    }

    public void add(ApkDownloader downloader) {
        downloaders.put(downloader.getTaskExtra(), downloader);
    }

    public ApkDownloader get(Object tag) {
        return downloaders.get(tag);
    }
}
