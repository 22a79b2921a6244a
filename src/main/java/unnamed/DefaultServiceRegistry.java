/*
 * Maps keys to the network subsystem's services, seeded in the constructor with the network
 * manager singleton under KEY_NETWORK_MANAGER.
 */
package unnamed;

import com.obraren.tool.network.core.NetworkManager;

import java.util.HashMap;

/**
 * Holds the network subsystem's own services under their keys.
 */
public class DefaultServiceRegistry implements ServiceRegistry {
    public static final String KEY_NETWORK_MANAGER = "network_manager";

    private final HashMap<String, ServiceInterface> services = new HashMap<>();

    public DefaultServiceRegistry() {
        services.put(KEY_NETWORK_MANAGER, NetworkManager.getInstance());
    }

    @Override
    public ServiceInterface get(String key) {
        // get throws IllegalArgumentException for an unknown key, whereas lookup returns null.
        ServiceInterface service = services.get(key);
        if (service == null) {
            throw new IllegalArgumentException("no service under " + key);
        }
        return service;
    }

    @Override
    public ServiceInterface lookup(String key) {
        return services.get(key);
    }
}
