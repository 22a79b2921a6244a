/*
 * Two process-wide pools each map a string key to a list of loaders, with no loader listed twice
 * under a key. peek scans the list for the not-yet-shown loader of highest ECPM and leaves it in
 * place. take runs the same scan, removes that loader, and marks it as cached only when the pool
 * is the polling pool. Waterfall keys are built by key from scope, position and category; polling
 * keys are used as given.
 */
package com.xm.ark.adcore.ad.loader.cache;

import com.xm.ark.adcore.ad.loader.AdLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Predicate;

/**
 * Loaded loaders kept for later shows: the waterfall pool by scope, position and category, the
 * polling pool by polling key. The best loader is the one of highest ECPM not yet shown.
 */
public final class AdLoaderCachePool {
    private static final AdLoaderCachePool WATERFALL = new AdLoaderCachePool();
    private static final AdLoaderCachePool POLLING = new AdLoaderCachePool();

    private final HashMap<String, ArrayList<AdLoader>> loaders = new HashMap<>();

    public static AdLoaderCachePool getWaterfallPool() {
        return WATERFALL;
    }

    public static AdLoaderCachePool getPollingPool() {
        return POLLING;
    }

    public static String key(String cacheScope, String adPosKey, String cacheCategory) {
        // Example: scope "s", position "p" and category "c" give the key "s/p/c".
        return cacheScope + "/" + adPosKey + "/" + cacheCategory;
    }

    public synchronized void put(String key, AdLoader loader) {
        ArrayList<AdLoader> list = loaders.computeIfAbsent(key, k -> new ArrayList<>());
        // A loader already listed under the key, judged by equals, is not added again.
        if (!list.contains(loader)) {
            list.add(loader);
        }
    }

    public AdLoader peekBestLoader(String cacheScope, String adPosKey, String cacheCategory) {
        return peek(key(cacheScope, adPosKey, cacheCategory));
    }

    public AdLoader takeBestLoader(String cacheScope, String adPosKey, String cacheCategory) {
        return take(key(cacheScope, adPosKey, cacheCategory));
    }

    public AdLoader takePollingLoader(String pollingKey) {
        return take(pollingKey);
    }

    public synchronized AdLoader peek(String key) {
        AdLoader best = null;
        for (AdLoader loader : loaders.getOrDefault(key, new ArrayList<>())) {
            // The strict < keeps the earliest-listed loader among equal ECPMs. Shown loaders are
            // skipped but stay in the list until clear removes them.
            if (!loader.isHasTransferShow() && (best == null || best.getEcpm() < loader.getEcpm())) {
                best = loader;
            }
        }
        return best;
    }

    public synchronized AdLoader take(String key) {
        // peek re-enters this monitor on the same thread, which synchronized allows. An unknown
        // key yields null, so loaders.get below runs only when the list exists.
        AdLoader best = peek(key);
        if (best != null) {
            loaders.get(key).remove(best);
            best.setCache(this == POLLING);
        }
        return best;
    }

    public synchronized void clear(String key, Predicate<AdLoader> filter) {
        ArrayList<AdLoader> list = loaders.get(key);
        if (list != null) {
            list.removeIf(filter);
        }
    }
}
