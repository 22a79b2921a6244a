package com.bytedance.applog;

import android.content.SharedPreferences;

/**
 * The counter that numbers the events sent; it is kept in the provider across starts.
 */
public class ConfigHolder {
    private final SharedPreferences prefs;
    private int counter;

    public ConfigHolder(EventDispatcher dispatcher) {
        prefs = dispatcher.provider.prefs;
        // Starts from the stored value, which is 0 on the first run.
        counter = prefs.getInt("event_index", 0);
    }

    /**
     * Each call raises the counter and stores it, so numbering goes on after a restart. The first
     * call ever returns 1.
     */
    public synchronized int get() {
        prefs.edit().putInt("event_index", ++counter).apply();
        return counter;
    }
}
