package com.bytedance.applog;

/**
 * What the provider knows of this device.
 */
public class ProviderInfo {
    /**
     * SessionCache makes this id once per app id and stores it as device_id.
     */
    public final String deviceId;

    public ProviderInfo(String deviceId) {
        this.deviceId = deviceId;
    }
}
