package install;

public interface InstallCallbacks {

    interface Listener {
        /**
         * @param success 安装器是否已打开
         */
        void onResult(boolean success);
    }
}
