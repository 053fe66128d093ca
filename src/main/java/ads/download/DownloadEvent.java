package ads.download;

/**
 * 交给 {@link DownloadPresenter#dispatchEvent} 的用户动作
 */
public abstract class DownloadEvent {
}
