package com.bytedance.applog;

/**
 * Reports the SDK's own errors through LogHelper.
 */
public final class AppLogErrorReporter {
    public static void report(String message, Throwable throwable) {
        // Every SDK failure is logged under the tag "AppLog".
        LogHelper.logError("AppLog", message, throwable);
    }
}
