/*
 * Holds the price mode and ECPM bounds as static, process-wide state. Apps set them by assigning
 * the public volatile fields directly. Each is-check reads mode once, so only one mode holds at a
 * time.
 */
package com.xm.ark.adcore.ad.loader;

/**
 * The price mode that the app sets; the price-threshold group filters by its ECPM bounds.
 */
public final class AdModeUtil {
    public static final int MODE_NONE = 0;
    public static final int MODE_BIDDING = 1;
    public static final int MODE_MAX_ECPM = 2;
    public static final int MODE_MULTI_LEVEL = 3;
    public static final int MODE_MIN_ECPM = 4;

    /**
     * Starts as MODE_NONE, so isEnabled is false until another mode is assigned.
     */
    public static volatile int mode = MODE_NONE;
    /**
     * Null means no bound; the getters return the boxed value unchanged.
     */
    public static volatile Double minEcpm;
    public static volatile Double maxEcpm;

    public static boolean isEnabled() {
        return mode != MODE_NONE;
    }

    public static boolean isBiddingMode() {
        return mode == MODE_BIDDING;
    }

    public static boolean isMaxEcpmMode() {
        return mode == MODE_MAX_ECPM;
    }

    public static boolean isMultiLevel() {
        return mode == MODE_MULTI_LEVEL;
    }

    public static boolean isMinEcpmMode() {
        return mode == MODE_MIN_ECPM;
    }

    public static Double getMaxEcpm() {
        return maxEcpm;
    }

    public static Double getMinEcpm() {
        return minEcpm;
    }
}
