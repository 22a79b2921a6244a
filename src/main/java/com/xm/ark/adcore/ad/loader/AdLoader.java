/*
 * Base of a network's loader for one ad source; subclasses implement load, showAd and the bidding
 * win and loss callbacks. Loaders are linked both ways through preLoader and nextLoader under a
 * parent AdLoaderStratifyGroup. A subclass reports every outcome through notifyLoadResult, which
 * records it, logs a bidding fill and hands the loader to the group. The cache flag is
 * reference-counted: setCache raises the count and subCacheQuoteCount clears the flag at zero.
 */
package com.xm.ark.adcore.ad.loader;

import android.app.Activity;
import android.content.Context;

import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.StatisticsAdBean;
import com.xm.ark.adcore.core.managers.BidRecordManager;

import java.util.UUID;

import unnamed.StatisticsReporter;

/**
 * One ad source's loader, a link of its group's chain. A network's loader loads and shows; the
 * rest (links, results, ECPM, the cache and transfer-show flags) is kept here.
 */
public abstract class AdLoader {
    protected final AdSource source;
    // The source's id at its network.
    protected final String positionId;
    // The position the loader was made for.
    private final String sceneAdId;
    private final String positionType;
    /**
     * A random id per loader instance, used in its statistics bean and bid record.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * The worker's load session at construction time.
     */
    private final String sourceSessionId;
    /**
     * Starts from the source's configured ECPM; setEcpm may change it, while getEcpmByProperty
     * keeps returning the configured value.
     */
    private double ecpm;
    private AdWorker targetWorker;

    private AdLoaderStratifyGroup parentGroup;
    private AdLoader preLoader;
    private AdLoader nextLoader;
    private int currentIndex;

    /**
     * Set by notifyLoadResult; package-private so this package's classes can read them directly.
     */
    boolean mHasLoadResult;
    boolean loadSucceed;
    boolean hasCallBackADLoadORADFailed;
    private boolean parentHasProcess;
    private boolean hasTransferShow;
    private boolean cache;
    private int cacheQuoteCount;
    private boolean highEcpmPoolCache;
    private boolean vadPosIdRequest;

    protected AdLoader(AdWorker worker, AdSource source) {
        this.source = source;
        this.positionId = source.id;
        this.sceneAdId = worker.getPositionId();
        this.positionType = worker.getParams().positionType;
        this.sourceSessionId = worker.getLoadSessionId();
        this.ecpm = source.ecpm;
        this.targetWorker = worker;
    }

    /**
     * Loads the ad at the network, which answers through notifyLoadResult.
     */
    public abstract void load();

    protected abstract void showAd(Activity activity, int type);

    public abstract void biddingECPMWin(AdLoader loser);

    public abstract void biddingECPMLoss(AdLoader winner);

    /**
     * Hands any result, fill or not, to the group; a bidding loader's fill is recorded.
     */
    protected final void notifyLoadResult(boolean succeed) {
        mHasLoadResult = true;
        loadSucceed = succeed;
        // Recorded before the group check, so a bidding fill is logged even for a loader with no
        // group.
        if (succeed && isBiddingMode()) {
            BidRecordManager.getInstance().notifyLoaded(true, sessionId, sourceSessionId, sceneAdId, positionId,
                    positionType, ecpm, positionId, cache, System.currentTimeMillis());
        }
        // A loader with no group, never attached or after destroy, stops here.
        if (parentGroup == null) {
            return;
        }
        // Only failed bidding loads go to postFailureWithBidding; every success and every failed
        // non-bidding load goes through postFailure.
        if (!succeed && isBiddingMode()) {
            parentGroup.postFailureWithBidding(this);
        } else {
            parentGroup.postFailure(this);
        }
    }

    /**
     * The loader as the worker that shows it, for the position it is shown at.
     */
    public AdLoader toEntity(Context context, AdWorker worker, AdWorkerParams params, String positionId, IAdListener2 listener) {
        this.targetWorker = worker;
        // Returns this same object, changing only the target worker and this flag; context, params
        // and listener are not used. For example, a loader made for home-banner and shown at a
        // different position id gets true.
        this.vadPosIdRequest = !sceneAdId.equals(positionId);
        return this;
    }

    public void show(Activity activity, int type) {
        // Set before showAd runs, so the flag holds even if showAd throws.
        hasTransferShow = true;
        showAd(activity, type);
    }

    public void showFailStat(String reason) {
        StatisticsAdBean bean = getStatisticsAdBean();
        bean.showFailReason = reason;
        StatisticsReporter.report(bean, 1);
    }

    public AdLoader getSucceedLoader() {
        // Walks forward from this loader along nextLoader and returns the first that loaded;
        // loaders before this one are not checked, and null means none did.
        for (AdLoader loader = this; loader != null; loader = loader.nextLoader) {
            if (loader.loadSucceed) {
                return loader;
            }
        }
        return null;
    }

    /**
     * Takes the loader out of its links.
     */
    public void disconnect() {
        // Clears only this loader's own links; its neighbours still point to it.
        preLoader = null;
        nextLoader = null;
    }

    public void destroy() {
        disconnect();
        parentGroup = null;
    }

    /**
     * Marks a loader taken from a cache pool; the polling pool is the high-ECPM one.
     */
    public void setCache(boolean highEcpmPoolCache) {
        // Calling setCache twice gives a count of 2; the flag clears only after two
        // subCacheQuoteCount calls. highEcpmPoolCache keeps the last call's value.
        this.cache = true;
        this.cacheQuoteCount++;
        this.highEcpmPoolCache = highEcpmPoolCache;
    }

    public void subCacheQuoteCount() {
        // At a count of 0 this does nothing, so the count never goes below zero.
        if (cacheQuoteCount > 0 && --cacheQuoteCount == 0) {
            cache = false;
        }
    }

    protected void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public StatisticsAdBean getStatisticsAdBean() {
        // Builds a new bean on each call, so showFailStat's reason goes only into the bean it
        // reports.
        return new StatisticsAdBean(sessionId, sceneAdId, ecpm, positionId);
    }

    public AdSource getSource() {
        return source;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getSceneAdId() {
        return sceneAdId;
    }

    public String getPositionType() {
        return positionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSourceSessionId() {
        return sourceSessionId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public double getEcpmByProperty() {
        return source.ecpm;
    }

    public int getPriority() {
        return source.priority;
    }

    public int getWeight() {
        return source.weight;
    }

    public boolean isBiddingMode() {
        return source.bidding;
    }

    public boolean isMultilevelMode() {
        return source.multilevel;
    }

    public AdWorker getTargetWorker() {
        return targetWorker;
    }

    public AdLoaderStratifyGroup getParentAdLoaderStratifyGroup() {
        return parentGroup;
    }

    public void setParentAdLoaderStratifyGroup(AdLoaderStratifyGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public AdLoader getPreLoader() {
        return preLoader;
    }

    public void setPreLoader(AdLoader preLoader) {
        this.preLoader = preLoader;
    }

    public AdLoader getNextLoader() {
        return nextLoader;
    }

    public void setNextLoader(AdLoader nextLoader) {
        this.nextLoader = nextLoader;
    }

    public int getIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void markParentHasProcess() {
        parentHasProcess = true;
    }

    public boolean isParentHasProcess() {
        return parentHasProcess;
    }

    public boolean isHasTransferShow() {
        return hasTransferShow;
    }

    public boolean isCache() {
        return cache;
    }

    public boolean isHighEcpmPoolCache() {
        return highEcpmPoolCache;
    }

    public boolean isVADPosIdRequest() {
        return vadPosIdRequest;
    }
}
