/*
 * Keeps one process-wide set of the position keys that have polling on. Both methods lock the
 * single instance, so a toggle on one thread is seen by checks on others.
 */
package com.xm.ark.adcore.ad.loader;

import java.util.HashSet;

/**
 * The positions whose loaders are kept in the polling pool.
 */
public final class PollingConfigManager {
    private static final PollingConfigManager INSTANCE = new PollingConfigManager();

    private final HashSet<String> positions = new HashSet<>();

    public static PollingConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setPollingEnabled(String adPosKey, boolean enabled) {
        if (enabled) {
            positions.add(adPosKey);
        } else {
            positions.remove(adPosKey);
        }
    }

    /**
     * Only adPosKey decides the answer; pollingKey is not read.
     */
    public synchronized boolean isPollingEnabled(String adPosKey, String pollingKey) {
        return positions.contains(adPosKey);
    }
}
