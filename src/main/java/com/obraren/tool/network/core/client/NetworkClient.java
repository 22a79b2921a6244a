package com.obraren.tool.network.core.client;

/**
 * The client that NetworkFacade.init hands back once the NetworkManager is initialised.
 */
public class NetworkClient {
}
