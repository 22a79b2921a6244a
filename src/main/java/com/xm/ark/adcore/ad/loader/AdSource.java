package com.xm.ark.adcore.ad.loader;

import java.util.HashMap;

/**
 * One ad source of a group in the strategy; its type names the network whose loader loads it,
 * and settings are that network's own.
 */
public class AdSource {
    public final String id;
    public final String sourceType;
    public final double ecpm;
    public final int priority;
    public final int weight;
    public final boolean bidding;
    public boolean multilevel;
    /**
     * The map itself is final, but its entries are filled after construction.
     */
    public final HashMap<String, String> settings = new HashMap<>();

    public AdSource(String id, String sourceType, double ecpm, int priority, int weight, boolean bidding) {
        this.id = id;
        this.sourceType = sourceType;
        this.ecpm = ecpm;
        this.priority = priority;
        this.weight = weight;
        this.bidding = bidding;
    }

    public String getSourceType() {
        return sourceType;
    }
}
