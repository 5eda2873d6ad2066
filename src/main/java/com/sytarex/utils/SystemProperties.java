package com.sytarex.utils;

/**
 * Reads the platform's system properties (android.os.SystemProperties, which apps can't link to).
 */
public class SystemProperties {

    /**
     * Returns def when the property is unset or the platform class can't be reached.
     */
    public static boolean getBoolean(String key, boolean def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (Boolean) JavaCalls.callStaticMethodOrThrow(clazz, "getBoolean", key, def);
        } catch (Throwable t) {
            return def;
        }
    }
}
