package com.xm.ark.adcore.ad.loader;

import com.xm.ark.adcore.ad.loader.cache.AdLoaderCachePool;
import com.xm.ark.adcore.core.AdWorker;

import java.util.List;

/**
 * Builds a worker's groups from its strategy, and the loaders that a show may swap in.
 */
public final class AdLoaderChainFactory {

    /**
     * Builds the groups in order and links them through nextGroup; a group hands on to the next
     * one of its class as its parent. Answers the first group.
     */
    public static AdLoaderStratifyGroup createGroups(AdWorker worker, List<AdGroupConfig> configs) {
        AdLoaderStratifyGroup first = null;
        AdLoaderStratifyGroup previous = null;
        for (int i = 0; i < configs.size(); i++) {
            AdGroupConfig config = configs.get(i);
            config.bind(worker, i);
            AdLoaderStratifyGroup group = createGroup(worker, config);
            if (previous == null) {
                first = group;
            } else {
                previous.nextGroup = group;
                // Only neighbours of exactly the same class are linked as parent and child; a
                // subclass and its superclass are not.
                if (previous.getClass() == group.getClass()) {
                    previous.setParentGroup(group);
                }
            }
            previous = group;
        }
        return first;
    }

    private static AdLoaderStratifyGroup createGroup(AdWorker worker, AdGroupConfig config) {
        AdLoaderStratifyGroup group;
        if (config.type == AdGroupConfig.TYPE_WATERFALL) {
            group = new StratifyGroupLoader(config);
            for (AdSource source : config.sources) {
                // A source whose id matches nothing, or whose type has no registered network,
                // gives null and is left out.
                AdLoader loader = worker.createLoader(source.id, worker.getPositionId(), config.getAdType());
                if (loader != null) {
                    group.appendLoader(loader);
                }
            }
        } else {
            AdStratifyGroup single = config.type == AdGroupConfig.TYPE_CACHE_FIRST ? new CacheFirstStratifyGroup(config)
                    : config.type == AdGroupConfig.TYPE_ECPM_THRESHOLD ? new EcpmThresholdStratifyGroup(config)
                    : new AdStratifyGroup(config);
            // The group holds one loader: the first source that its preparation takes.
            for (AdSource source : config.sources) {
                AdLoader loader = worker.createLoader(source.id, worker.getPositionId(), config.getAdType());
                if (loader != null) {
                    single.onPrepare(loader);
                }
                // Checked after every source, so the loop stops at the first source the group
                // accepts; a group that accepts none stays empty.
                if (!single.isEmpty()) {
                    break;
                }
            }
            group = single;
        }
        // Both kinds of group take the timeout from their config.
        group.setTimeoutMillis(config.timeoutMillis);
        return group;
    }

    /**
     * A chain loads its loaders; a one-loader group loads its loader and reports its result.
     */
    public static void startGroup(AdLoaderStratifyGroup group) {
        // An empty group goes through startLoading, as a chain does; only a one-loader group that
        // holds a loader loads it directly.
        if (group instanceof AbstractAdChain || group.isEmpty()) {
            group.startLoading();
        } else {
            group.headLoader.load();
        }
    }

    /**
     * A loader of higher ECPM from the cache pool, to show in place of the loaded one; only a
     * loader that may be swapped gets one.
     */
    public static AdLoader createLoaderChain(String positionType, AdWorker worker, AdLoader loader, boolean swappable) {
        if (!swappable) {
            return null;
        }
        AdLoaderCachePool pool = AdLoaderCachePool.getWaterfallPool();
        AdLoader best = pool.peekBestLoader(worker.getCacheScope(), worker.getAdPosKey(), positionType);
        // Peeking first leaves the pool untouched when its best would not beat the loaded loader;
        // on equal ECPM the loaded loader stays.
        if (best == null || best == loader || best.getEcpm() <= loader.getEcpm()) {
            return null;
        }
        return pool.takeBestLoader(worker.getCacheScope(), worker.getAdPosKey(), positionType);
    }

    /**
     * The swapped-in loader and the best one left after it, whose price a bidding winner hears of.
     */
    public static AdLoader[] createLoaderChains(String positionType, AdWorker worker, AdLoader loader, boolean swappable, boolean highEcpmPool) {
        AdLoader winner = createLoaderChain(positionType, worker, loader, swappable);
        // The second is only peeked, so it stays in the pool; since it is read after the winner
        // was taken, it is the best one left.
        AdLoader second = highEcpmPool ? AdLoaderCachePool.getPollingPool().peek(worker.getPollingKey())
                : AdLoaderCachePool.getWaterfallPool().peekBestLoader(worker.getCacheScope(), worker.getAdPosKey(), positionType);
        // A second that is the loaded loader itself is answered as null.
        return new AdLoader[]{winner, second != loader ? second : null};
    }
}
