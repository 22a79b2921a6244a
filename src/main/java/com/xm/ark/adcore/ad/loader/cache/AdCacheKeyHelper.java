package com.xm.ark.adcore.ad.loader.cache;

public final class AdCacheKeyHelper {
    /**
     * The key of a position's loaders in the polling pool.
     */
    public static String resolveCacheKey(String adPosKey) {
        // For example, position 42 gives "polling:42".
        return "polling:" + adPosKey;
    }
}
