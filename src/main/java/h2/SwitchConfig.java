/*
 * Passes key, type and default straight through to ConfigManager.get.
 */
package h2;

import config.ConfigManager;

/**
 * 开关值，与 {@link ConfigManager} 读同一处
 */
public class SwitchConfig {

    public static <T> T getValue(String key, Class<T> type, T defaultValue) {
        return ConfigManager.get(key, type, defaultValue);
    }
}
