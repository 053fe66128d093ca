package breakpoint;

/**
 * 下载的一段：起点与长度
 */
public class BlockInfo {

    public final long startOffset;
    public final long contentLength;

    public BlockInfo(long startOffset, long contentLength) {
        this.startOffset = startOffset;
        this.contentLength = contentLength;
    }
}
