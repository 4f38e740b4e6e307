package com.drarivex.shared.engine;

/**
 * The app's logger: writes to android.util.Log, tagged with the calling class's name (without its
 * package, so anonymous and inner classes show as Outer$1 / Outer$Inner).
 */
public class Log {

    public static void debug(Class<?> cls, String message) {
        android.util.Log.d(getTag(cls), String.valueOf(message));
    }

    public static void error(Class<?> cls, String message) {
        android.util.Log.e(getTag(cls), String.valueOf(message));
    }

    public static void error(Class<?> cls, String message, Throwable throwable) {
        android.util.Log.e(getTag(cls), String.valueOf(message), throwable);
    }

    private static String getTag(Class<?> cls) {
        final String name = cls.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
