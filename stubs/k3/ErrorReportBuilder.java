// Stand-in for the ad SDK's builder of an error report to the ad service; it only collects the fields.
package k3;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorReportBuilder {

    final Map<String, Object> fields = new LinkedHashMap<>();

    ErrorReportBuilder put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public ErrorReportBuilder mediaId(long value) {
        return put("media_id", value);
    }

    public ErrorReportBuilder spaceId(long value) {
        return put("space_id", value);
    }

    public ErrorReportBuilder errorCode(int value) {
        return put("error_code", value);
    }

    public ErrorReportBuilder message(String value) {
        return put("message", value);
    }

    public ErrorReportBuilder requestId(String value) {
        return put("request_id", value);
    }

    public ErrorReportBuilder requestUuid(String value) {
        return put("request_uuid", value);
    }

    public ErrorReportBuilder trackId(String value) {
        return put("track_id", value);
    }

    public ErrorReportBuilder fromMethod(String value) {
        return put("from_method", value);
    }

    public ErrorReportBuilder downloadUrls(String value) {
        return put("download_urls", value);
    }

    public ErrorReportBuilder type(String value) {
        return put("type", value);
    }

    public ErrorReportBuilder sampleRatio(double value) {
        return put("sample_ratio", value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
