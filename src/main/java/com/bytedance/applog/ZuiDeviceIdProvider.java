package com.bytedance.applog;

/**
 * 通过ZUIService获取的did提供者
 */
public final class ZuiDeviceIdProvider extends DeviceIdProviderBase {

    public ZuiDeviceIdProvider() {
        super("com.zui.deviceidservice");
    }
}
