// Stand-in for the ad SDK's event reporter to the ad service, which doesn't exist here: it logs what it would send.
package i3;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import k3.ErrorReportBuilder;

public class ReportHelper {

    static final ReportHelper INSTANCE = new ReportHelper();

    public interface Event {
        void report(ErrorReportBuilder builder);
    }

    public static ReportHelper getInstance() {
        return INSTANCE;
    }

    public Event forEvent(int code) {
        return builder -> TapADLogger.d("report event " + code + ": " + builder);
    }
}
