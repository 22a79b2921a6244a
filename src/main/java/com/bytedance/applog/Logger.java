package com.bytedance.applog;

public interface Logger {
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
