/*
 * Holds one strategy group's id, name, type code, timeout and ordered sources. bind attaches the
 * loading worker and the group's index within it. The position, ad type, position type, listener,
 * params and context getters all read through that worker, so they need bind to have run first.
 */
package com.xm.ark.adcore.ad.loader;

import android.content.Context;

import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the strategy: its type decides the group class, its sources give the loaders.
 * The worker that loads it gives the rest.
 */
public class AdGroupConfig {
    /**
     * Type codes 0 to 3 for the group's load strategy, compared against the type field.
     */
    public static final int TYPE_WATERFALL = 0;
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_CACHE_FIRST = 2;
    public static final int TYPE_ECPM_THRESHOLD = 3;

    private final String groupId;
    private final String groupName;
    public final int type;
    public final long timeoutMillis;
    public final List<AdSource> sources = new ArrayList<>();
    private AdWorker worker;
    private int groupIndex;

    public AdGroupConfig(String groupId, String groupName, int type, long timeoutMillis) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.type = type;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Package-private, so only classes of this package attach a worker; calling it again replaces
     * both values.
     */
    void bind(AdWorker worker, int groupIndex) {
        this.worker = worker;
        this.groupIndex = groupIndex;
    }

    public AdWorker getWorker() {
        return worker;
    }

    /**
     * Throws NullPointerException while no worker is bound.
     */
    public String getPositionId() {
        return worker.getPositionId();
    }

    public int getAdType() {
        return worker.getParams().adType;
    }

    public String getPositionType() {
        return worker.getParams().positionType;
    }

    public IAdListener2 getAdListener() {
        return worker.getAdListener();
    }

    public AdWorkerParams getWorkerParams() {
        return worker.getParams();
    }

    public Context getContext() {
        return worker.getContext();
    }

    /**
     * Stays 0 until bind sets it.
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
