/*
 * get reads the raw map of the ad_config store and returns a value only when it already has the
 * requested type, with no conversion. For example, a stored Integer read as Long gives
 * defaultValue.
 */
package config;

import android.content.Context;

import sdk.SdkContext;

/**
 * 广告服务下发的开关值，存在 SharedPreferences 文件 ad_config 里
 */
public class ConfigManager {

    public static final String STORE = "ad_config";

    /**
     * @return key 的值；没有这个值、类型不符或还没有上下文时为 defaultValue
     */
    public static <T> T get(String key, Class<T> type, T defaultValue) {
        if (SdkContext.appContext == null) {
            return defaultValue;
        }
        Object value = SdkContext.appContext.getSharedPreferences(STORE, Context.MODE_PRIVATE).getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
