/*
 * Holds only a nested callback type that reports one boolean install outcome.
 */
package install;

public interface InstallCallbacks {

    interface Listener {
        /**
         * @param success 安装器打开后是否已回到本页面
         */
        void onResult(boolean success);
    }
}
