package com.xm.ark.adcore.core;

import com.xm.ark.adcore.ad.loader.AdGroupConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app hands a worker: the position's type and strategy, and its switches.
 */
public class AdWorkerParams {
    /**
     * Empty rather than null by default, so cache keys and position info built from these fields
     * never contain "null".
     */
    public String positionType = "";
    public int adType;
    public String cacheScope = "";
    public boolean fallbackEnabled;
    public boolean showFailCallbackEnabled;
    /**
     * Filled by the app; the groups are built and linked in this order.
     */
    public final List<AdGroupConfig> groups = new ArrayList<>();
}
