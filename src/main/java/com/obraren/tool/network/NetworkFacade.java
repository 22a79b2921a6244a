/*
 * Gives static entry points for network setup and service access: init prepares the shared
 * NetworkManager and returns a new NetworkClient, while getService and findService query a service
 * registry by key.
 */
package com.obraren.tool.network;

import android.app.Application;

import com.obraren.tool.network.core.NetworkManager;
import com.obraren.tool.network.core.client.NetworkClient;

import unnamed.ServiceRegistry;
import unnamed.ServiceInterface;
import unnamed.DefaultServiceRegistry;

/**
 * 外观模式
 * 为子系统中的一组接口提供一个一致的界面，此模式定义了一个高层接口，这个接口使得这一子系统更加容易使用。
 *
 */
public class NetworkFacade {
    public static ServiceInterface getService(String key) {
        // Each call builds a new DefaultServiceRegistry; this class keeps no registry between
        // calls.
        ServiceRegistry registry = createRegistry();
        return registry.get(key);
    }

    private static ServiceRegistry createRegistry() {
        return new DefaultServiceRegistry();
    }

    public static ServiceInterface findService(String key) {
        ServiceRegistry registry = createRegistry();
        // Same as getService, but uses the registry's lookup instead of get.
        return registry.lookup(key);
    }


    public static NetworkClient init(Application context) {
        // The NetworkManager singleton is initialized with the application before the client is
        // created.
        NetworkManager.getInstance().init(context);
        return new NetworkClient();
    }
}
