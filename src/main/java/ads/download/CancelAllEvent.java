package ads.download;

/**
 * 取消全部下载并释放 DownloadPresenter
 */
public class CancelAllEvent extends DownloadEvent {
}
