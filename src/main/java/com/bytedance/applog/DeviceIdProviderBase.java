package com.bytedance.applog;

/**
 * A provider of the device id that a vendor's service gives; it names that service's package.
 */
public abstract class DeviceIdProviderBase extends BaseProvider {
    public final String servicePackage;

    /**
     * The package is fixed at construction.
     */
    protected DeviceIdProviderBase(String servicePackage) {
        this.servicePackage = servicePackage;
    }
}
