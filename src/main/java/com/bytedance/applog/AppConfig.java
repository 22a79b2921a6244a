package com.bytedance.applog;

import java.util.HashMap;

/**
 * What the app starts the SDK with: its id and channel, the collection URLs and its settings.
 */
public class AppConfig extends DispatcherConfig {
    public final String appId;
    public final String channel;
    public boolean debug;
    public String abConfig = "";
    /**
     * SessionCache copies this value when it is built, so changes made after that are not seen.
     */
    public long sendIntervalMs = 60 * 1000;
    public final HashMap<String, Object> values = new HashMap<>();

    public AppConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }
}
