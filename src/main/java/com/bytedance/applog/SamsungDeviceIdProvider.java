package com.bytedance.applog;

/**
 * 通过Samsung服务获取的did提供者
 */
public final class SamsungDeviceIdProvider extends DeviceIdProviderBase {

    public SamsungDeviceIdProvider() {
        super("com.samsung.android.deviceidservice");
    }
}
