/*
 * Fixes one loader's session, position, true ECPM and source id at construction. Only
 * showFailReason stays writable, so it can be filled in after a failed show.
 */
package com.xm.ark.adcore.core.bean;

/**
 * What a statistic tells of one loader.
 */
public class StatisticsAdBean {
    private final String sessionId;
    private final String adPosId;
    private final double trueEcpm;
    private final String sourceId;
    /**
     * Public and mutable, unlike the other fields; null until something assigns it.
     */
    public String showFailReason;

    public StatisticsAdBean(String sessionId, String adPosId, double trueEcpm, String sourceId) {
        this.sessionId = sessionId;
        this.adPosId = adPosId;
        this.trueEcpm = trueEcpm;
        this.sourceId = sourceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAdPosId() {
        return adPosId;
    }

    public double getTrueEcpm() {
        return trueEcpm;
    }

    public String getSourceId() {
        return sourceId;
    }
}
