package com.bytedance.applog;

import android.accounts.AccountManager;
import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 账号信息缓存器
 */
public class AccountInfoCache extends BaseProvider {
    public final AccountManager accountManager;
    public final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    public AccountInfoCache(Context context) {
        // The AccountManager is obtained once per cache instance.
        accountManager = AccountManager.get(context);
    }
}
