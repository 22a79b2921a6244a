package com.xm.ark.adcore.ad.loader;

/**
 * Both checks read only the loader's bidding and cache flags.
 */
public final class AdCacheHelper {
    /**
     * A waterfall loader may be swapped at show for a better one from the cache pool.
     */
    public static boolean isCacheCandidate(AdLoader loader) {
        return !loader.isBiddingMode();
    }

    /**
     * A bidding loader taken from the cache has lost the price of its auction: it is not shown
     * unless it is swapped.
     */
    public static boolean isCacheType(AdLoader loader) {
        return loader.isBiddingMode() && loader.isCache();
    }
}
