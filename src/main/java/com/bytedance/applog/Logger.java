package com.bytedance.applog;

public interface Logger {
    void logError(String tag, String message, Throwable t);

    /**
     * Logger that discards every message.
     */
    class NoOpLogger implements Logger {
        public void logError(String tag, String message, Throwable t) {
        }

        public void logWarning(String tag, String message, Throwable t) {
        }
    }
}
