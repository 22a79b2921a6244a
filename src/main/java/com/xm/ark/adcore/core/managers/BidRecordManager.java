/*
 * One process-wide instance collects a BidRecord for each bidding load result, in arrival order.
 * notifyLoaded appends and getRecords copies, both under the instance lock. A caller holding a
 * copy therefore never sees or disturbs later appends. Nothing in this class removes records, so
 * the list keeps every record for the life of the process.
 */
package com.xm.ark.adcore.core.managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the results of the bidding loaders.
 */
public final class BidRecordManager {
    private static final BidRecordManager INSTANCE = new BidRecordManager();

    /**
     * Append-only; holds every record added since the instance was created.
     */
    private final ArrayList<BidRecord> records = new ArrayList<>();

    public static BidRecordManager getInstance() {
        return INSTANCE;
    }

    public synchronized void notifyLoaded(boolean success, String sessionId, String sourceSessionId, String adPosId,
                                          String positionId, String positionType, double trueEcpm, String sourceId,
                                          boolean cache, long time) {
        records.add(new BidRecord(success, sessionId, sourceSessionId, adPosId, positionId, positionType, trueEcpm,
                sourceId, cache, time));
    }

    public synchronized List<BidRecord> getRecords() {
        // The copy is taken under the lock, so a caller iterating it does not race with
        // notifyLoaded.
        return new ArrayList<>(records);
    }

    /**
     * An immutable snapshot of one load: whether it succeeded, its true ECPM, whether it came from
     * the cache, and the time passed in.
     */
    public static final class BidRecord {
        public final boolean success;
        public final String sessionId;
        public final String sourceSessionId;
        public final String adPosId;
        public final String positionId;
        public final String positionType;
        public final double trueEcpm;
        public final String sourceId;
        public final boolean cache;
        public final long time;

        BidRecord(boolean success, String sessionId, String sourceSessionId, String adPosId, String positionId,
                  String positionType, double trueEcpm, String sourceId, boolean cache, long time) {
            this.success = success;
            this.sessionId = sessionId;
            this.sourceSessionId = sourceSessionId;
            this.adPosId = adPosId;
            this.positionId = positionId;
            this.positionType = positionType;
            this.trueEcpm = trueEcpm;
            this.sourceId = sourceId;
            this.cache = cache;
            this.time = time;
        }
    }
}
