package com.bytedance.applog;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The provider: the SDK's stored state (device id, event counter, unsent batches), the send
 * interval and the current session.
 */
public class SessionCache {
    public final SharedPreferences prefs;
    public final ProviderInfo providerInfo;
    public final long sendIntervalMs;
    /**
     * Null until a session starts. It is volatile because tasks set it on the dispatcher's thread.
     */
    public volatile String sessionId;

    public SessionCache(Context context, AppConfig config) {
        // One preferences file per app id holds the device id, the counter and the sender queues.
        prefs = context.getSharedPreferences("applog_" + config.appId, Context.MODE_PRIVATE);
        String deviceId = prefs.getString("device_id", null);
        // The device id is made once and reused on later starts. apply writes it in the
        // background.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", deviceId).apply();
        }
        providerInfo = new ProviderInfo(deviceId);
        sendIntervalMs = config.sendIntervalMs;
    }
}
