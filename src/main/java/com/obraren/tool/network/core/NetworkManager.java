package com.obraren.tool.network.core;

import android.app.Application;

import unnamed.ServiceInterface;

/**
 * The network subsystem's singleton; it holds the application it was initialised with.
 */
public final class NetworkManager implements ServiceInterface {
    private static final NetworkManager INSTANCE = new NetworkManager();

    /**
     * Null until init. It is volatile so other threads see the value once it is set.
     */
    public volatile Application application;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * A later call replaces the application.
     */
    public void init(Application application) {
        this.application = application;
    }
}
