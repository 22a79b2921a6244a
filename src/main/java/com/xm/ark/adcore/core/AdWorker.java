package com.xm.ark.adcore.core;

import android.app.Activity;
import android.content.Context;

import com.xm.ark.adcore.ad.loader.AdBiddingHelper;
import com.xm.ark.adcore.ad.loader.AdGroupConfig;
import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdLoaderChainFactory;
import com.xm.ark.adcore.ad.loader.AdLoaderStratifyGroup;
import com.xm.ark.adcore.ad.loader.AdSource;
import com.xm.ark.adcore.ad.loader.PollingConfigManager;
import com.xm.ark.adcore.ad.loader.cache.AdCacheKeyHelper;
import com.xm.ark.adcore.ad.loader.cache.AdLoaderCachePool;

import java.util.HashMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import unnamed.LogUtils;

/**
 * What an app creates for one ad position: load builds the position's groups from the strategy
 * in its params and starts the first; show hands the activity to the groups.
 */
public class AdWorker {
    private static final HashMap<String, BiFunction<AdWorker, AdSource, AdLoader>> NETWORKS = new HashMap<>();

    private final Context context;
    private final String positionId;
    private final AdWorkerParams params;
    private final IAdListener2 listener;
    private final StringBuilder debugInfo = new StringBuilder();
    private AdLoaderStratifyGroup firstGroup;
    private String loadSessionId;
    private boolean loading;
    private boolean loadPending;

    /**
     * How an app registers an ad network: the factory makes the loaders of the sources of its type.
     */
    public static synchronized void registerNetwork(String sourceType, BiFunction<AdWorker, AdSource, AdLoader> factory) {
        // A later registration for the same type replaces the earlier factory.
        NETWORKS.put(sourceType, factory);
    }

    public AdWorker(Context context, String positionId, AdWorkerParams params, IAdListener2 listener) {
        this.context = context;
        this.positionId = positionId;
        this.params = params;
        this.listener = listener;
        LogUtils.init(context);
    }

    public void load() {
        // The session id and pending flag are set before the groups are built, so a loader made
        // during the build can see this load's session.
        loadSessionId = UUID.randomUUID().toString();
        loadPending = true;
        // Each load rebuilds the groups; canShow and show then see only the new chain.
        firstGroup = AdLoaderChainFactory.createGroups(this, params.groups);
        // With no groups in the strategy, nothing is started.
        if (firstGroup != null) {
            AdLoaderChainFactory.startGroup(firstGroup);
        }
    }

    public boolean canShow() {
        return firstGroup != null && firstGroup.canShow();
    }

    public void show(Activity activity) {
        if (firstGroup != null) {
            firstGroup.showAd(activity, params.adType);
        }
    }

    public AdLoader createLoader(String adSrcId, String positionId, int adType) {
        // The id is looked up across all groups of the strategy; the first source with that id
        // whose type has a registered network makes the loader.
        for (AdGroupConfig group : params.groups) {
            for (AdSource source : group.sources) {
                BiFunction<AdWorker, AdSource, AdLoader> network = NETWORKS.get(source.getSourceType());
                if (source.id.equals(adSrcId) && network != null) {
                    return network.apply(this, source);
                }
            }
        }
        // Null when no source matches or the matching type has no network.
        return null;
    }

    /**
     * Keeps a loaded loader for later shows: in the polling pool when polling is on for the
     * position, else in the waterfall pool.
     */
    public void cacheLoader(String adKey, AdLoader loader) {
        // Polling is checked at each call, so a loader goes to whichever pool is on at the moment
        // it is cached.
        if (isPollingEnabled()) {
            AdLoaderCachePool.getPollingPool().put(getPollingKey(), loader);
        } else {
            // adKey stands for the position part of the key, so a caller may cache under a
            // position other than this worker's.
            AdLoaderCachePool.getWaterfallPool().put(AdLoaderCachePool.key(getCacheScope(), adKey, getCacheCategory()), loader);
        }
    }

    /**
     * Takes the best cached loader of the position, from the polling pool or the waterfall pool.
     */
    public AdLoader obtainCacheLoader(boolean highEcpmPool) {
        // Null when the chosen pool holds no loader that has not been shown.
        return highEcpmPool ? AdLoaderCachePool.getPollingPool().takePollingLoader(getPollingKey())
                : AdLoaderCachePool.getWaterfallPool().takeBestLoader(getCacheScope(), getAdPosKey(), getCacheCategory());
    }

    /**
     * A new winner is about to be cached: the loaders that this worker cached for the position
     * before are dropped.
     */
    public void clearCache(String positionId) {
        // Only this worker's loaders are dropped; loaders that another worker cached under the
        // same keys stay.
        clearCached(positionId, loader -> loader.getTargetWorker() == this);
    }

    /**
     * A show changed the cache: the loaders already shown leave it.
     */
    public void onCacheUpdated(String adKey) {
        // Peek already skips shown loaders; this clear removes them from the lists.
        clearCached(adKey, AdLoader::isHasTransferShow);
    }

    private void clearCached(String adKey, Predicate<AdLoader> filter) {
        // Both pools are cleared whichever one is on; the polling pool under this worker's own
        // polling key, whatever adKey names.
        AdLoaderCachePool.getWaterfallPool().clear(AdLoaderCachePool.key(getCacheScope(), adKey, getCacheCategory()), filter);
        AdLoaderCachePool.getPollingPool().clear(getPollingKey(), filter);
    }

    /**
     * A loader that lost its place to a better one hears that it lost.
     */
    public void addEliminatedLoader(String sessionId, AdLoader loader) {
        // The session id goes only to the debug log.
        appendDebugInfo("eliminated " + sessionId);
        AdBiddingHelper.reportBiddingLoss(loader, null);
    }

    public void onLoaderStarted(String positionId) {
        loading = true;
    }

    public void onGroupLoadFinished(String positionId) {
        loading = false;
    }

    public boolean isLoading(String positionId) {
        // An id other than this worker's reads as not loading.
        return loading && this.positionId.equals(positionId);
    }

    public boolean isLoadPending(String positionId) {
        // An id other than this worker's reads as not pending.
        return loadPending && this.positionId.equals(positionId);
    }

    public void onAdLoadComplete(String adKey) {
        loadPending = false;
    }

    public void appendDebugInfo(String info) {
        // The debug log only grows; each entry ends with a newline.
        debugInfo.append(info).append('\n');
    }

    private boolean isPollingEnabled() {
        return PollingConfigManager.getInstance().isPollingEnabled(getAdPosKey(), getPollingKey());
    }

    public boolean isFallbackEnabled() {
        return params.fallbackEnabled;
    }

    public boolean isShowFailCallbackEnabled() {
        return params.showFailCallbackEnabled;
    }

    public AdLoaderStratifyGroup getFirstGroup() {
        return firstGroup;
    }

    public String getAdKey() {
        return positionId;
    }

    /**
     * Same value as getAdKey and getPositionId.
     */
    public String getAdPosKey() {
        return positionId;
    }

    public String getPollingKey() {
        return AdCacheKeyHelper.resolveCacheKey(positionId);
    }

    public String getCacheScope() {
        return params.cacheScope;
    }

    public String getCacheCategory() {
        return params.positionType;
    }

    public String getLogTag() {
        return "AdWorker_" + positionId;
    }

    public String getPositionInfo() {
        return positionId + "/" + params.positionType + "/" + params.adType;
    }

    public String getPositionId() {
        return positionId;
    }

    public AdWorkerParams getParams() {
        return params;
    }

    public IAdListener2 getAdListener() {
        return listener;
    }

    public Context getContext() {
        return context;
    }

    public String getLoadSessionId() {
        return loadSessionId;
    }
}
