package com.xm.ark.adcore.ad.loader.config;

/**
 * The switch for showing through a pair of rebuilt loaders, so that the bidding winner hears of
 * the second price.
 */
public final class GlobalAdConfig {
    private static final GlobalAdConfig INSTANCE = new GlobalAdConfig();

    /**
     * Volatile, so a switch set on one thread is seen on others; it is off until set.
     */
    private volatile boolean enabled;

    public static GlobalAdConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
