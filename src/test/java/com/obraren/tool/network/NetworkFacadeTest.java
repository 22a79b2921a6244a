/*
 * Robolectric tests of NetworkFacade: each init call returns a new object, and the network manager
 * it registers keeps the application it was given and is the same object through getService and
 * findService. For an unknown key findService returns null, while getService throws
 * IllegalArgumentException.
 */
package com.obraren.tool.network;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.obraren.tool.network.core.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DefaultServiceRegistry;

@RunWith(RobolectricTestRunner.class)
public class NetworkFacadeTest {
    @Test
    public void initInitialisesTheManagerThatTheFacadeServes() {
        Application application = RuntimeEnvironment.getApplication();
        // Two init calls return distinct objects; the lookups below reach the manager through the
        // facade's static methods.
        assertNotSame(NetworkFacade.init(application), NetworkFacade.init(application));
        NetworkManager manager = (NetworkManager) NetworkFacade.getService(DefaultServiceRegistry.KEY_NETWORK_MANAGER);
        assertSame(application, manager.application);
        assertSame(manager, NetworkFacade.findService(DefaultServiceRegistry.KEY_NETWORK_MANAGER));
    }

    @Test
    public void anUnknownKeyIsAbsentForFindAndAMistakeForGet() {
        assertNull(NetworkFacade.findService("unknown"));
        assertThrows(IllegalArgumentException.class, () -> NetworkFacade.getService("unknown"));
    }
}
