package com.bytedance.applog;

/**
 * When a page came to the front, and how long it stayed.
 */
public class PendingRecord implements Cloneable {
    public long timestamp;
    public long duration;

    public PendingRecord(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A shallow copy is enough because both fields are primitives. Cloneable is implemented, so
     * the catch cannot run.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
