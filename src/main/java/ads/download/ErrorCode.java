/*
 * Fixed ad error codes, each pairing a number with a description; toString renders, for example,
 * ErrorCode:{code='5001', desc='...'}.
 */
package ads.download;

/**
 * Error code.
 */
public enum ErrorCode {
    COMMON_INIT_ERROR(5001, "激励广告无视频素材，或视频已过期"),
    COMMON_NO_AD_ERROR(5002, "广告素材不存在");

    public final int code;
    public final String desc;

    ErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Get value code.
     *
     * @return 错误码
     */
    public int getCode() {
        return code;
    }

    /**
     * Get description.
     *
     * @return 错误描述
     */
    public String getDesc() {
        return desc;
    }

    /**
     * The int code is wrapped in quotes here, just like the text description.
     */
    @Override
    public String toString() {
        return "ErrorCode:{" +
                "code='" + code + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
