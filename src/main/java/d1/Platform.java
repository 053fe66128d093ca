/*
 * Installs a global RxJava error handler that only logs errors that can no longer be delivered,
 * unless a handler is already set.
 */
package d1;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import io.reactivex.plugins.RxJavaPlugins;

public class Platform {

    /**
     * 请求结果在订阅取消后才出错时只记日志，不让 RxJava 抛给线程
     */
    public static void init() {
        if (RxJavaPlugins.getErrorHandler() == null) {
            RxJavaPlugins.setErrorHandler(e -> TapADLogger.e("undelivered error: " + e));
        }
    }
}
