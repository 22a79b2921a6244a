package com.bytedance.applog;

/**
 * Base of the providers of device and account information.
 */
public abstract class BaseProvider {
}
