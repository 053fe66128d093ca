/*
 * getApkDetails fetches a JSON description of an APK over HTTP. It maps that JSON into
 * ApkInfoDetails, with one ApkUrlInfo per entry of apkUrlInfoList.
 */
package d1;

import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class ApiHelper {

    /**
     * GET url，返回 JSON：{"apkUrlInfoList":[{"url":"...","expire":秒,"apkDownloadType":0}],
     * "size":字节,"md5":"...","identifier":"包名"}
     */
    public Observable<ApkInfoDetails> getApkDetails(String url) {
        // fromCallable defers the request until subscription, and any IO or JSON exception arrives
        // as onError. No scheduler is set here, so the subscriber's thread does the network work.
        return Observable.fromCallable(() -> {
            JSONObject json;
            try (InputStream in = new URL(url).openStream()) {
                // The \A delimiter makes next() return the whole stream as a single token. An
                // empty body throws instead.
                json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            ApkInfoDetails details = new ApkInfoDetails();
            details.apkUrlInfoList = new ArrayList<>();
            JSONArray urls = json.getJSONArray("apkUrlInfoList");
            for (int i = 0; i < urls.length(); i++) {
                JSONObject item = urls.getJSONObject(i);
                ApkUrlInfo info = new ApkUrlInfo();
                info.url = item.getString("url");
                info.expire = item.getLong("expire");
                // apkDownloadType and md5 are optional, so missing values become 0 and an empty
                // string. url, expire, size and identifier must be present, or the Observable
                // fails.
                info.apkDownloadType = item.optInt("apkDownloadType");
                details.apkUrlInfoList.add(info);
            }
            details.size = json.getLong("size");
            details.md5 = json.optString("md5");
            details.identifier = json.getString("identifier");
            return details;
        });
    }
}
