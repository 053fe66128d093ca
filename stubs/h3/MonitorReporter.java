// Stand-in for the ad SDK's monitor-url reporter, which would call the ad's tracking urls: it logs them.
package h3;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.util.List;
import java.util.Map;

public class MonitorReporter {

    static final MonitorReporter INSTANCE = new MonitorReporter();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    public void reportUrls(List<String> urls, Map<String, String> macros, Map<String, String> headers) {
        TapADLogger.d("monitor urls " + urls + " headers " + headers);
    }
}
