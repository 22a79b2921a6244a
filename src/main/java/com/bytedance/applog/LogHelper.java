package com.bytedance.applog;

import android.util.Log;

public final class LogHelper {
    public static int level = Log.VERBOSE;
    public static Logger logger;

    public static void logError(String tag, String message, Throwable throwable) {
        Logger current = LogHelper.logger;
        // Output happens only at DEBUG level or lower.
        if (current != null && level <= Log.DEBUG) {
            current.logError(tag, message, throwable);
        }
    }

    static {
        // Starts with the no-op logger, so logError never sees null unless the field is cleared.
        logger = new Logger.NoOpLogger();
    }
}
