package com.bytedance.applog;

/**
 * The record of the page in front.
 */
public final class PendingRecordPool {
    private static volatile PendingRecord current;

    static void start(long timestamp) {
        current = new PendingRecord(timestamp);
    }

    /**
     * Null until start has run.
     */
    public static PendingRecord obtain() {
        return current;
    }
}
